/*
 * Authentication environments, looked up by name or by domain, plus a bulk operation that clears
 * the default flag.
 */
package com.ixvovex.pro.data.dao;

import com.ixvovex.pro.data.entities.PROAuthenticationEnvironment;
import com.ixvovex.pro.exceptions.DaoException;

public interface IPROAuthenticationEnvironmentDao extends IGenericDao<PROAuthenticationEnvironment> {

    PROAuthenticationEnvironment getEnvByName(String environmentName) throws DaoException;

    PROAuthenticationEnvironment getEnvByDomain(String domain) throws DaoException;

    int markAllAsNotDefault();

}
