/*
 * Adds an injected logger and message source to the lifecycle base, so services can turn DAO
 * exceptions into localized service exceptions.
 */
package com.ixvovex.pro;

import com.ixvovex.pro.common.InjectLogger;
import com.ixvovex.pro.data.i18n.IMessageSupport;
import com.ixvovex.pro.exceptions.DaoException;
import com.ixvovex.pro.exceptions.ServiceException;

import jakarta.inject.Inject;

import org.slf4j.Logger;

public abstract class LifecycleBeanWithMessageSupport extends LifecycleBean {
  @InjectLogger
  protected Logger logger;
  @Inject
  protected IMessageSupport messageSource;

  protected void wrapDaoException(DaoException ex) throws ServiceException {
    // Always throws and never returns normally.
    throw createServiceException(ex);
  }

  protected ServiceException createServiceException(DaoException ex) {
    // Keeps the DAO error code and cause, and resolves the message object with its parts through
    // the message source.
    return new ServiceException(ex.getErrorCode(), messageSource.getMessage(ex.getMessageObject(), ex.getMessageParts()), ex);
  }
}
