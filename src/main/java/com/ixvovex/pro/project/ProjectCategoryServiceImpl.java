/*
 * Keeps the project category list. Create and update reject a value that is reserved, compared
 * case-insensitively, or already held by another category, then persist it through
 * ProjectCategoryDao and report a security event. Delete reports its event before removing the
 * row. Results are converted into the remote Category type, carrying only id and value. A
 * DaoException becomes a service exception through createServiceException, or through
 * wrapDaoException in delete.
 */
package com.ixvovex.pro.project;

import com.ixvovex.armi.UserException;
import com.ixvovex.pro.LifecycleBeanWithMessageSupport;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.project.Category;
import com.ixvovex.pro.data.dao.ProjectCategoryDao;
import com.ixvovex.pro.data.entities.ProjectCategory;
import com.ixvovex.pro.data.i18n.MessageSupport;
import com.ixvovex.pro.exceptions.DaoException;
import com.ixvovex.pro.exceptions.ServiceException;
import com.ixvovex.pro.logging.security.ProjectCategoryAddedSecurityEvent;
import com.ixvovex.pro.logging.security.ProjectCategoryDeletedSecurityEvent;
import com.ixvovex.pro.logging.security.ProjectCategoryUpdatedSecurityEvent;
import com.ixvovex.pro.logging.security.SecurityEventHandler;

import jakarta.inject.Inject;

import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class ProjectCategoryServiceImpl extends LifecycleBeanWithMessageSupport implements ProjectCategoryService {

	@Inject
	private ProjectCategoryDao projectCategoryDao;
	@Inject
	private SecurityEventHandler securityEventHandler;

	/**
	 * Entries are matched against lowercased input, so they must themselves be lowercase to ever
	 * match.
	 */
	private static final List<String> RESERVED_CATEGORY_VALUES = Collections.singletonList("other");

	@Override
	@Transactional(rollbackFor = ServiceException.class)
	public Category create(PROTicket ticket, String value) throws UserException {
		try {
			validateReserved(value);
			// Any existing category with this value blocks creation, and the check runs before
			// anything is written.
			if (projectCategoryDao.findByValue(value).isPresent()) {
				throw new ServiceException(
						MessageSupport.Message.PROMSG_PROJECT_CATEGORY_DUPLICATE.getCode(),
						messageSource.getMessage(MessageSupport.Message.PROMSG_PROJECT_CATEGORY_DUPLICATE, value)
				);
			}
			ProjectCategory projectCategory = new ProjectCategory();
			projectCategory.setValue(value);
			projectCategory = projectCategoryDao.create(projectCategory);
			// The event uses the entity returned by the DAO, so it carries that entity's id and
			// value.
			securityEventHandler.handleEvent(new ProjectCategoryAddedSecurityEvent(projectCategory.getId(), projectCategory.getValue()));
			return convert(projectCategory);
		} catch (DaoException e) {
			throw createServiceException(e);
		}
	}

	@Override
	public List<Category> listAllOrderedByValue() {
		return projectCategoryDao.listAllOrderedByValue().stream().map(this::convert).collect(Collectors.toList());
	}

	@Override
	@Transactional
	public Category update(PROTicket ticket, Category category) throws UserException {
		try {
			validateReserved(category.value);
			Optional<ProjectCategory> existing = projectCategoryDao.findByValue(category.value);
			// A match with the same id is the category being updated, so it may keep its own
			// value; ids are compared ignoring case. For example, changing id A to the value held
			// by id B throws, while saving A with its current value passes.
			if (existing.isPresent() && !existing.get().getId().equalsIgnoreCase(category.id)) {
				throw new ServiceException(
						MessageSupport.Message.PROMSG_PROJECT_CATEGORY_DUPLICATE.getCode(),
						messageSource.getMessage(MessageSupport.Message.PROMSG_PROJECT_CATEGORY_DUPLICATE, category.value)
				);
			}
			ProjectCategory projectCategory = projectCategoryDao.find(category.id);
			// The old value is read before setValue so the update event can report both the old
			// and the new value.
			String oldValue = projectCategory.getValue();
			projectCategory.setValue(category.value);
			projectCategory = projectCategoryDao.update(projectCategory);
			securityEventHandler.handleEvent(new ProjectCategoryUpdatedSecurityEvent(projectCategory.getId(), oldValue, projectCategory.getValue()));
			return convert(projectCategory);
		} catch (DaoException e) {
			throw createServiceException(e);
		}
	}

	@Override
	@Transactional
	public void delete(PROTicket ticket, String id) throws UserException {
		try {
			ProjectCategory projectCategory = projectCategoryDao.find(id);
			// The event is raised from the found entity before deletion, while its id and value
			// can still be read.
			securityEventHandler.handleEvent(new ProjectCategoryDeletedSecurityEvent(projectCategory.getId(), projectCategory.getValue()));
			projectCategoryDao.delete(id);
		} catch (DaoException e) {
			wrapDaoException(e);
		}
	}

	private Category convert(ProjectCategory projectCategory) {
		Category result = new Category();
		result.id = projectCategory.getId();
		result.value = projectCategory.getValue();
		return result;
	}


	private void validateReserved(String value) throws ServiceException {
		// toLowerCase needs a non-null value. For example, "Other" becomes "other" and is
		// rejected.
		if (RESERVED_CATEGORY_VALUES.contains(value.toLowerCase())) {
			throw new ServiceException(MessageSupport.Message.PROMSG_PROJECT_CATEGORY_RESERVED.getCode(), messageSource.getMessage(MessageSupport.Message.PROMSG_PROJECT_CATEGORY_RESERVED, value));
		}
	}

	@Override
	public int getPhase() {
		return 0;
	}
}
