/*
 * Declares create, list, update and delete of project categories for a ticket holder. Create takes
 * only the value text and returns a Category. Update takes and returns a whole Category, and
 * Delete takes just an id.
 */
package com.ixvovex.pro.armi.project;

import com.ixvovex.armi.Skeleton;
import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.armi.authentication.PROTicket;

import java.util.List;

/** Server side of the project category service. */
public abstract class ProjectCategoryServiceSkeleton extends Skeleton {
	public abstract Category Create(PROTicket ticket, String value) throws TimeOutException, UserException;

	public abstract List<Category> ListAllOrderedByValue(PROTicket ticket) throws TimeOutException, UserException;

	public abstract Category Update(PROTicket ticket, Category projectCategory) throws TimeOutException, UserException;

	public abstract void Delete(PROTicket ticket, String id) throws TimeOutException, UserException;
}
