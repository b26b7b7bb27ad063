/*
 * Contract for creating, finding, authorization-checking and deleting API keys; callers pass the
 * current date or time, so time-dependent lookups and expiry use the caller's clock, not one read
 * inside the service.
 */
package com.ixvovex.pro.service.user;

import com.ixvovex.pro.common.IxvovexDefs;
import com.ixvovex.pro.data.entities.PROAPIKey;
import com.ixvovex.pro.data.entities.PROAuthenticationUser;
import com.ixvovex.pro.exceptions.DaoException;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

public interface APIKeyService {
	PROAPIKey createAPIKey(PROAPIKey newKey) throws DaoException;

	PROAPIKey getAPIKeyByKey(String apiKey, LocalDateTime currentDateTime) throws DaoException;

	PROAPIKey getAPIKeyByUserAndName(PROAuthenticationUser user, String name) throws DaoException;

	/**
	 * Returns nothing; any outcome of the check must come through DaoException or another
	 * exception.
	 */
	void checkAPIKeyHasAuthorization(String apiKey, IxvovexDefs.APIKeyScope scope, LocalDateTime currentDateTime)
			throws DaoException;

	void deleteAPIKey(PROAuthenticationUser user, String name) throws DaoException;

	List<PROAPIKey> getAllAPIKeysForUser(PROAuthenticationUser user, LocalDateTime currentDateTime) throws DaoException;

	void deleteExpiredKeys(LocalDate currentDate) throws DaoException;
}
