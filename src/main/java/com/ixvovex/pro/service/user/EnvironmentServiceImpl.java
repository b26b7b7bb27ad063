/*
 * Delegates each environment operation to the environment DAO. The int-id overloads wrap the id in
 * a primary key and call the key-based overload, so each delete or lookup goes through one DAO
 * path. No state is kept besides the injected DAO.
 */
package com.ixvovex.pro.service.user;

import com.ixvovex.pro.data.dao.IPROAuthenticationEnvironmentDao;
import com.ixvovex.pro.data.entities.PROAuthenticationEnvironment;
import com.ixvovex.pro.data.entities.PROAuthenticationEnvironmentPK;
import com.ixvovex.pro.exceptions.DaoException;

import jakarta.inject.Inject;

import org.springframework.stereotype.Component;

@Component
public class EnvironmentServiceImpl implements EnvironmentService {
	@Inject
	private IPROAuthenticationEnvironmentDao environmentDao;

	@Override
	public PROAuthenticationEnvironment createEnvironment(PROAuthenticationEnvironment env) throws DaoException {
		return environmentDao.create(env);
	}

	@Override
	public PROAuthenticationEnvironment updateEnvironment(PROAuthenticationEnvironment env) {
		return environmentDao.update(env);
	}

	@Override
	public void deleteEnvironment(PROAuthenticationEnvironmentPK pk) throws DaoException {
		environmentDao.delete(pk);
	}

	/**
	 * Builds a key from the id and reuses the key-based delete, so both overloads behave the same.
	 */
	@Override
	public void deleteEnvironment(int env_enc) throws DaoException {
		deleteEnvironment(new PROAuthenticationEnvironmentPK(env_enc));
	}

	@Override
	public PROAuthenticationEnvironment getEnvironment(PROAuthenticationEnvironmentPK pk) throws DaoException {
		return environmentDao.find(pk);
	}

	/**
	 * Same pattern as delete: the id becomes a key and the key-based lookup does the work.
	 */
	@Override
	public PROAuthenticationEnvironment getEnvironment(int env_enc) throws DaoException {
		return getEnvironment(new PROAuthenticationEnvironmentPK(env_enc));
	}

	@Override
	public PROAuthenticationEnvironment getEnvByName(String name) throws DaoException {
		return environmentDao.getEnvByName(name);
	}

	@Override
	public PROAuthenticationEnvironment getEnvByDomain(String domain) throws DaoException {
		return environmentDao.getEnvByDomain(domain);
	}

}
