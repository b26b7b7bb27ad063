/*
 * Declares tag lookup and assignment for projects. findByNameAndTag returns the matching
 * PROProject identities for a name and tag, and setTags takes a project and a tag array and
 * returns a PROProject.
 */
package com.ixvovex.pro.armi.publishing;

import com.ixvovex.armi.Skeleton;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.armi.authentication.PROTicket;

import java.util.List;

/** Server side of the project tag service. */
public abstract class ProjectTagServiceSkeleton extends Skeleton {
	public abstract List<PROProject> findByNameAndTag(PROTicket ticket, String name, String tag) throws TimeOutException, UserException;

	public abstract PROProject setTags(PROTicket ticket, PROProject project, String[] tags) throws TimeOutException, UserException;
}
