package com.ixvovex.pro.armi.publishing;

import com.ixvovex.armi.Skeleton;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.server.KeyValuePair;
import com.ixvovex.pro.armi.storage.IFileRetriever;

import java.util.List;

/** Server side of the PRO publishing service, version 2 (PublishProject with a session type; one-way). */
public abstract class PROPublishingServiceV2Skeleton extends Skeleton {
	/**
	 * Same arguments as PROPublishingServiceSkeleton.PublishProject, plus sessionType as a String;
	 * returns void and reports through progressCallback.
	 */
	public abstract void PublishProject(PROTicket ticket, PROProject project, String description, IFileRetriever retriever, String ixvovexVersionId,
			List<KeyValuePair> attributes, PublishAction action, String categoryId, String sessionType, IPROPublishCallback progressCallback);
}
