/*
 * Contract for creating, updating, deleting and finding authentication environments, by primary
 * key, numeric id, name or domain; the int overloads are shorthand for the key-based ones.
 */
package com.ixvovex.pro.service.user;

import com.ixvovex.pro.data.entities.PROAuthenticationEnvironment;
import com.ixvovex.pro.data.entities.PROAuthenticationEnvironmentPK;
import com.ixvovex.pro.exceptions.DaoException;

public interface EnvironmentService {
    PROAuthenticationEnvironment createEnvironment(PROAuthenticationEnvironment env) throws DaoException;
    /**
     * Unlike creation and deletion, update declares no DaoException.
     */
    PROAuthenticationEnvironment updateEnvironment(PROAuthenticationEnvironment env);
    void deleteEnvironment(PROAuthenticationEnvironmentPK pk) throws DaoException;
    void deleteEnvironment(int env_enc) throws DaoException;
    PROAuthenticationEnvironment getEnvironment(PROAuthenticationEnvironmentPK pk) throws DaoException;

    PROAuthenticationEnvironment getEnvironment(int env_enc) throws DaoException;
    PROAuthenticationEnvironment getEnvByName(String env) throws DaoException;
    PROAuthenticationEnvironment getEnvByDomain(String domain) throws DaoException;
}
