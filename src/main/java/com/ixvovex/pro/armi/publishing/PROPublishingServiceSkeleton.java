/*
 * Declares the publishing operations for IXVOVEX versions and projects: publish, update info, get
 * info, delete and list, plus lookups for run setups, limits and the server version. A version is
 * addressed by a PROIxvovex and a project by a PROProject. The two Publish methods take an
 * IFileRetriever for the content. The others return results and may throw TimeOutException or
 * UserException.
 */
package com.ixvovex.pro.armi.publishing;

import com.ixvovex.armi.Skeleton;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.armi.authentication.PROEntityAuthorization;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.server.KeyValuePair;
import com.ixvovex.pro.armi.storage.IFileRetriever;

import java.util.List;

/** Server side of the PRO publishing service; the two Publish methods are one-way and report through the callback. */
public abstract class PROPublishingServiceSkeleton extends Skeleton {
	/**
	 * It has no return value and no checked exception, so progressCallback is the only channel
	 * this signature offers for reporting failure.
	 */
	public abstract void PublishIxvovexVersion(PROTicket ticket, IFileRetriever retriever, IPROPublishCallback progressCallback);

	public abstract PROIxvovexEntry UpdateIxvovexVersionInfo(PROTicket ticket, PROIxvovex ixvovex, String description, List<PROEntityAuthorization> peaList) throws TimeOutException, UserException;

	public abstract PROIxvovexEntry GetIxvovexVersionInfo(PROTicket ticket, PROIxvovex ixvovex) throws TimeOutException, UserException;

	public abstract int DeleteIxvovexVersion(PROTicket ticket, PROIxvovex ixvovex) throws TimeOutException, UserException;

	public abstract List<PROIxvovexEntry> RetrieveIxvovexList(PROTicket ticket) throws TimeOutException, UserException;

	public abstract int DeleteUnusedIxvovexVersions(PROTicket ticket) throws TimeOutException, UserException;

	/**
	 * action carries a behavior code and an updateProject identity. ixvovexVersionId and
	 * categoryId are plain id strings.
	 */
	public abstract void PublishProject(PROTicket ticket, PROProject project, String description, IFileRetriever retriever, String ixvovexVersionId,
			List<KeyValuePair> attributes, PublishAction action, String categoryId, IPROPublishCallback progressCallback);

	public abstract PROProjectEntry UpdateProjectInfo(PROTicket ticket, PROProject project, String description, String ixvovexVersionId,
			List<KeyValuePair> attributes, List<PROEntityAuthorization> peaList, String categoryId) throws TimeOutException, UserException;

	public abstract PROProjectEntry GetProjectInfo(PROTicket ticket, PROProject project) throws TimeOutException, UserException;

	public abstract int DeleteProject(PROTicket ticket, PROProject project) throws TimeOutException, UserException;

	public abstract List<PROProjectEntry> RetrieveProjectList(PROTicket ticket) throws TimeOutException, UserException;

	/**
	 * Unlike GetClientRunDetails, this takes a profileName and returns a PROWorkerSetup rather
	 * than a PROClientSetup.
	 */
	public abstract PROWorkerSetup GetRunDetails(PROTicket ticket, PROProject project, String profileName) throws TimeOutException, UserException;

	public abstract PROClientSetup GetClientRunDetails(PROTicket ticket, PROProject project) throws TimeOutException, UserException;

	/**
	 * sessionType is an int here, whereas PROPublishingServiceV2Skeleton.PublishProject takes the
	 * session type as a String.
	 */
	public abstract PROSessionLimits GetLimits(PROTicket ticket, PROProject project, int sessionType) throws TimeOutException, UserException;

	/**
	 * The only method here whose signature has no PROTicket; it takes a DNS name instead.
	 */
	public abstract PROVersion GetProVersion(String dnsName) throws TimeOutException, UserException;
}
