/*
 * Operations on project categories. Create, update and delete take the caller's ticket, while
 * listAllOrderedByValue takes none and returns the categories sorted by value.
 */
package com.ixvovex.pro.project;

import com.ixvovex.armi.UserException;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.project.Category;

import java.util.List;

public interface ProjectCategoryService {
	Category create(PROTicket ticket, String value) throws UserException;
	List<Category> listAllOrderedByValue() throws UserException;
	Category update(PROTicket ticket, Category projectCategory) throws UserException;
	void delete(PROTicket ticket, String id) throws UserException;
}
