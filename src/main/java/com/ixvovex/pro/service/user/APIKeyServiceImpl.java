/*
 * Thin facade over the API key DAO: each method hands its arguments to one DAO call and returns
 * that call's result unchanged. The caller-supplied date or time is passed straight through, so
 * the DAO decides how it limits results. No state is kept besides the injected DAO.
 */
package com.ixvovex.pro.service.user;

import com.ixvovex.pro.common.IxvovexDefs;
import com.ixvovex.pro.data.dao.IPROAPIKeyDao;
import com.ixvovex.pro.data.entities.PROAPIKey;
import com.ixvovex.pro.data.entities.PROAuthenticationUser;
import com.ixvovex.pro.exceptions.DaoException;

import jakarta.inject.Inject;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import org.springframework.stereotype.Component;

@Component
public class APIKeyServiceImpl implements APIKeyService {
	@Inject private IPROAPIKeyDao apiKeyDao;

	@Override
	public PROAPIKey createAPIKey(PROAPIKey newKey) throws DaoException {
		return apiKeyDao.create(newKey);
	}

	@Override
	public PROAPIKey getAPIKeyByKey(String apiKey, LocalDateTime currentDateTime) throws DaoException {
		return apiKeyDao.getByKey(apiKey, currentDateTime);
	}

	@Override
	public PROAPIKey getAPIKeyByUserAndName(PROAuthenticationUser user, String name) throws DaoException {
		// The DAO is keyed by the user's encoded id from the primary key, not by the user entity.
		return apiKeyDao.getByUserAndName(user.getPk().getUserEnc(), name);
	}
	
	@Override
	public void checkAPIKeyHasAuthorization(String apiKeyStr, IxvovexDefs.APIKeyScope scope, LocalDateTime currentDateTime) throws DaoException {
		// Result and failure both come from the DAO call; this method adds no checks of its own.
		apiKeyDao.checkAPIKeyHasAuthorization(apiKeyStr, scope, currentDateTime);
	}
	
	@Override
	public void deleteAPIKey(PROAuthenticationUser user, String name) throws DaoException {
		// Note the DAO takes the name first and the user second, the reverse of this method's
		// order.
		apiKeyDao.removeAPIKeyFromUser(name, user);
	}

	@Override
	public List<PROAPIKey> getAllAPIKeysForUser(PROAuthenticationUser user, LocalDateTime currentDateTime)
			throws DaoException {
		return apiKeyDao.getAllUserKeys(user, currentDateTime);
	}

	@Override
	public void deleteExpiredKeys(LocalDate currentDate) throws DaoException {
		apiKeyDao.removeAllExpiredKeys(currentDate);
	}
}
