/*
 * Stores and checks API keys of authentication users, each key found either by its key string or
 * by a name that create keeps unique per userEnc. Lookups by name or by key string run JPQL
 * queries, then confirm through the injected user DAO that the owning user exists, and the
 * key-string lookup also rejects keys expired at the caller's time. create validates the scope
 * bitmask, the owner, and the uniqueness of key string and name before delegating to the generic
 * create. Removal goes through the entity manager for one named key, all keys of a user, or all
 * keys expiring before a date, and checkAPIKeyHasAuthorization builds on getByKey before testing
 * one scope.
 */
package com.ixvovex.pro.data.dao.impl;

import static com.ixvovex.pro.data.i18n.MessageSupport.Message.*;

import com.ixvovex.pro.common.IxvovexDefs.APIKeyScope;
import com.ixvovex.pro.common.InjectLogger;
import com.ixvovex.pro.data.dao.IPROAPIKeyDao;
import com.ixvovex.pro.data.dao.IPROAuthenticationUserDao;
import com.ixvovex.pro.data.entities.PROAPIKey;
import com.ixvovex.pro.data.entities.PROAuthenticationUser;
import com.ixvovex.pro.exceptions.DaoException;

import jakarta.inject.Inject;
import jakarta.persistence.TypedQuery;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.Vector;

import org.slf4j.Logger;
import org.springframework.stereotype.Component;

@Component("PROAPIKeyDao")
public class PROAPIKeyDao extends GenericDao<PROAPIKey> implements IPROAPIKeyDao {
	
	@InjectLogger
	private Logger logger;

	/**
	 * Used only to test whether a key's owner exists, through checkUserExists.
	 */
	@Inject
	private IPROAuthenticationUserDao userDao;
	
	//-----------------------------------------
	// supportive functions, not overridden
	//

	private boolean checkUserExists(PROAPIKey key) {
		// Any exception from getUser, not only a not-found one, makes this return false, so a
		// failing user lookup is reported by callers as a key of an invalid user.
		try {
			userDao.getUser(key.getUserEnc());
		} catch (Exception e) {
			return false;
		}
		return true;

	}
	
	/**
	 * Returns every key matching both the owner and the exact name; callers treat more than one
	 * result as an error.
	 */
	private List<PROAPIKey> queryByUserAndName (int userEnc, String name) {
			TypedQuery<PROAPIKey> query = em.createQuery("FROM " + type.getSimpleName() + " k WHERE k.userEnc = :userEnc AND k.name = :name", PROAPIKey.class);
			query.setParameter("userEnc", userEnc);
			query.setParameter("name", name);
		return query.getResultList();
	}
	
	/**
	 * Returns all keys whose key string equals apiKey, an empty list when none match.
	 */
	private List<PROAPIKey> queryByKey (String apiKey) {
		TypedQuery<PROAPIKey> query = em.createQuery("FROM " + type.getSimpleName() + " k WHERE k.apiKey = :apiKey", PROAPIKey.class);
		query.setParameter("apiKey", apiKey);
		return query.getResultList();
	}
	
	private void validateAuthorizedScopesBitmask (int scopesBitmask) throws DaoException {
		// With n scopes the valid masks run from 0 to 2^n-1: for example, 3 scopes give maxBitmask
		// 8, so 0 to 7 pass while 8 or any negative value is rejected.
		int maxBitmask = 1 << APIKeyScope.values().length;
		
		if (scopesBitmask < 0 || scopesBitmask >= maxBitmask) {
			throw new DaoException(PROMSG_PROAI_INVALID_APIKEY_SCOPE.getCode (), 
					PROMSG_PROAI_INVALID_APIKEY_SCOPE, "apiKey", "ScopesBitmask: " + scopesBitmask);
		}
	}
	
	//-----------------------------------------
	// exported functions, with interface counterparts
	//
	@Override
	public PROAPIKey getByUserAndName(int userEnc, String name) throws DaoException {
		// A single match is returned once its owner is confirmed; several matches raise the
		// multiple-objects error and none raises the not-exist error, and expiry is not checked
		// here, unlike getByKey.
		List<PROAPIKey> apiKeys = queryByUserAndName(userEnc, name);

        if (apiKeys != null && apiKeys.size() == 1  )
            {
        	PROAPIKey apiKey = apiKeys.get(0);
        	
			if (!checkUserExists(apiKey)) {
				logger.warn("PROAPIKey: attempting to get API key {} for invalid userenc {}", apiKey.getName (), apiKey.getUserEnc());
				throw new DaoException(PROMSG_PROAI_APIKEYFORINVALIDUSER.getCode (), 
						PROMSG_PROAI_APIKEYFORINVALIDUSER, "apiKey", apiKey.getName() + "/" + apiKey.getUserEnc ());
			}
			
            return (apiKeys.get(0));
            }
        else if (apiKeys != null && apiKeys.size() > 1 )
            {
    		throw new DaoException(PROMSG_DAO_MULTOBJECTEXIST.getCode (), PROMSG_DAO_MULTOBJECTEXIST, "apiKey", name + "/" + userEnc);
            }

        throw new DaoException(PROMSG_DAO_OBJECTNEXIST.getCode (), PROMSG_DAO_OBJECTNEXIST, "apiKey", name + "/" + userEnc);
	}


    @Override
    public PROAPIKey getByKey(String keyString, LocalDateTime currentDateTime) throws DaoException {
    	try {
	    	// The try wraps every check, so a missing owner, an expired key or duplicate key
	    	// strings all surface as the single PROMSG_PROAI_APIKEYIDEXISTST error, with the first
	    	// code kept only in the log; no match leaves the try normally and reaches the
	    	// not-exist error instead.
	    	List<PROAPIKey> apiKeys = queryByKey(keyString);
	    	
	        if (apiKeys != null && apiKeys.size() == 1  )
	            {
	        	PROAPIKey apiKey = apiKeys.get(0);
	        	
				if (!checkUserExists(apiKey)) {
					logger.warn("PROAPIKey: attempting to get API key {} for invalid userenc {}", apiKey.getName (), apiKey.getUserEnc());
					throw new DaoException(PROMSG_PROAI_APIKEYFORINVALIDUSER.getCode (), 
							PROMSG_PROAI_APIKEYFORINVALIDUSER, "apiKey", apiKey.getName() + "/" + apiKey.getUserEnc ());
				}
				
				// Expiry is judged against the caller-supplied time, not the system clock.
				if(apiKey.isExpired (currentDateTime)) {
					logger.warn("PROAPIKey: attempting to get expired API key {}/{} on date {}",
							apiKey.getName (), apiKey.getExpirationDate (), currentDateTime);
					throw new DaoException(PROMSG_PROAI_APIKEY_EXPIRED.getCode (), 
							PROMSG_PROAI_APIKEY_EXPIRED, "apiKey", apiKey.getName() + "/" + apiKey.getUserEnc ());
					
				}
				
	            return apiKey;
	            }
	        else if (apiKeys != null && apiKeys.size() > 1 )
	            {
	    		throw new DaoException(PROMSG_DAO_MULTOBJECTEXIST.getCode (), PROMSG_DAO_MULTOBJECTEXIST, "apiKey key", keyString);
	            }
    	} catch (DaoException e) {
    		logger.warn ("Exception getByKey exception code " + e.getErrorCode () + "; message: " + e.getMessage ());
    		throw new DaoException(PROMSG_PROAI_APIKEYIDEXISTST.getCode (), PROMSG_PROAI_APIKEYIDEXISTST, keyString);
    	}

        throw new DaoException(PROMSG_DAO_OBJECTNEXIST.getCode (), PROMSG_DAO_OBJECTNEXIST, "apiKey key: ", keyString);
    }

	@Override
	public List<PROAPIKey> getAllUserKeys(PROAuthenticationUser user, LocalDateTime currentDateTime) throws DaoException {
		// Lists only keys with isCreatedByPRO false and drops expired ones in memory against
		// currentDateTime; a user with none gets an empty list, and the owner's existence is not
		// checked.
		int userEnc = user.getPk().getUserEnc();
		TypedQuery<PROAPIKey> query = em.createQuery ("FROM " + type.getSimpleName () + " k WHERE k.userEnc = :userEnc AND k.isCreatedByPRO = false", PROAPIKey.class);
		query.setParameter ("userEnc", userEnc);
		
		List<PROAPIKey> apiKeys = query.getResultList ();
		
		Vector<PROAPIKey> result = new Vector<> ();
		for (PROAPIKey ak : apiKeys) {
			if (ak.isExpired (currentDateTime)) 
				continue;
			
			result.add (ak);
		}
		
        return result;
    }


    @Override
	public PROAPIKey create (PROAPIKey apiKey) throws DaoException {		
    	// Checks run in order: scope mask, owner existence, key-string uniqueness across all
    	// users, then name uniqueness for this userEnc; the first failure throws and nothing is
    	// written.
    	validateAuthorizedScopesBitmask (apiKey.getAuthorizedScopesBitmask ());
    	
	if (!checkUserExists(apiKey)) {
			logger.warn("PROAPIKey: attempting to create API key {} for invalid userenc {}", apiKey.getName (), apiKey.getUserEnc());
			throw new DaoException(PROMSG_PROAI_APIKEYFORINVALIDUSER.getCode (), 
					PROMSG_PROAI_APIKEYFORINVALIDUSER, "apiKey", apiKey.getName() + "/" + apiKey.getUserEnc ());
		}
        
	List<PROAPIKey> apiKeys = queryByKey(apiKey.getKey());
		
	// Key strings must be unique across every user, because getByKey finds a key by its string
	// alone.
	if (apiKeys != null && apiKeys.size() > 0) {
		logger.info("PROAPIKey: attempting to create API key w. name {} which is identical to key {} for userenc {}",
				apiKey.getName (), apiKeys.get(0).getName(), apiKeys.get(0).getUserEnc());
		throw new DaoException(PROMSG_PROAI_APIKEYEXISTST.getCode (), 
				PROMSG_PROAI_APIKEYEXISTST, apiKey.getName());
	}
	
	apiKeys = queryByUserAndName(apiKey.getUserEnc(), apiKey.getName());
	
	if (apiKeys != null && apiKeys.size() > 0) {
		logger.info("PROAPIKey: attempting to create duplicate API key name {} for userenc {}",
				apiKey.getName (), apiKeys.get(0).getUserEnc());
		throw new DaoException(PROMSG_PROAI_APIKEYNAMEEXISTST.getCode (), 
				PROMSG_PROAI_APIKEYNAMEEXISTST, apiKey.getName() + "/" + apiKey.getUserEnc());
	}
	
	// Any DaoException from the generic create, whatever its cause, is reported as
	// PROMSG_PROAI_APIKEYIDEXISTST with the key's id, and the first code and message appear only
	// in the warning log.
	try  {
    	apiKey = super.create (apiKey);
	}catch (DaoException e) {
		logger.warn ("Exception creating new key " + apiKey.getName() + "; id: " + apiKey.getId () + " exception code " + e.getErrorCode () + "; message: " + e.getMessage ());
		throw new DaoException(PROMSG_PROAI_APIKEYIDEXISTST.getCode (), PROMSG_PROAI_APIKEYIDEXISTST, apiKey.getId ());
	}
    	
    	return apiKey;
    }

	
	@Override
	public void removeAPIKeyFromUser (String apiKeyName, PROAuthenticationUser user) throws DaoException {	
		int userEnc = user.getPk().getUserEnc();
		// Removes only on a single exact name match for this user, with no owner or expiry check;
		// several matches or none throw without deleting anything.
		List<PROAPIKey> apiKeys = queryByUserAndName(user.getPk().getUserEnc(), apiKeyName);
    	
        if (apiKeys != null && apiKeys.size() == 1  )
            {
        	PROAPIKey apiKey = apiKeys.get(0);
        	
    		logger.info("PROAPIKey: removing one key {} from userenc {}", apiKey.getName(), apiKey.getUserEnc());

        	// The entity came from a query in this persistence context, so it is managed and
        	// em.remove accepts it; the delete is written when the surrounding transaction
        	// flushes.
        	em.remove(apiKey); 
            } else if (apiKeys != null && apiKeys.size() > 1) {
        		logger.warn("PROAPIKey: multiple API keys with name {} for userenc {}", apiKeyName, user.getPk().getUserEnc());
        		throw new DaoException(PROMSG_DAO_MULTOBJECTEXIST.getCode (), PROMSG_DAO_MULTOBJECTEXIST, "apiKey", apiKeyName + "/" + userEnc);
            } else {
            	throw new DaoException(PROMSG_DAO_OBJECTNEXIST.getCode (), PROMSG_DAO_OBJECTNEXIST, "apiKey", apiKeyName + "/" + userEnc);
            }
    }

	@Override
	public int removeAllAPIKeysFromUser(PROAuthenticationUser user) throws DaoException {
		logger.info("PROAPIKey: removing all API keys for user {} (enc = {})", user.getName(), user.getPk().getUserEnc());
        
		int userEnc = user.getPk().getUserEnc();
		
        // Unlike getAllUserKeys, this query has no isCreatedByPRO filter, so keys of both kinds
        // are deleted, expired or not; the returned count is the number of keys loaded and
        // removed, 0 when the user has none.
        TypedQuery<PROAPIKey> query = em.createQuery("FROM " + type.getSimpleName() + " k WHERE k.userEnc = :userEnc", PROAPIKey.class);
        query.setParameter("userEnc", userEnc);
        
        List<PROAPIKey> apiKeys = query.getResultList();        

        if (apiKeys != null) {
			for (PROAPIKey apiKey : apiKeys) {
				logger.info("PROAPIKey: removing key {}, userenc {}", apiKey.getName(), apiKey.getUserEnc());

				em.remove(apiKey);
			}
			
			return apiKeys.size ();
		}
        
        return 0;
	}
	
    @Override
    public int removeAllExpiredKeys (LocalDate currentDate) throws DaoException {
        logger.info("PROAPIKey: removeAllExpiredKeys on date {}", currentDate);
        
        // The LocalDate is converted to java.sql.Date for binding against expirationDate, and the
        // strict comparison keeps a key whose expiration date equals currentDate: a key expiring
        // on day D survives a run on D and is removed on D+1.
        java.sql.Date currentSqlDate = java.sql.Date.valueOf (currentDate);
        
        TypedQuery<PROAPIKey> query = em.createQuery("FROM " + type.getSimpleName() + " k WHERE k.expirationDate < :currentSqlDate", PROAPIKey.class);
        query.setParameter("currentSqlDate", currentSqlDate);
              
        List<PROAPIKey> apiKeys = query.getResultList();        

        if (apiKeys != null) {
			for (PROAPIKey apiKey : apiKeys) {
				logger.info("PROAPIKey: removing expired key {}, userenc {}, expdate {}", apiKey.getName(), apiKey.getUserEnc(),
						apiKey.getExpirationDate ());

				em.remove(apiKey);
			}
			
			return apiKeys.size ();
		}
        
        return 0;
    }

	@Override
	public void checkAPIKeyHasAuthorization(String apiKeyString, APIKeyScope scope, LocalDateTime currentDateTime)
			throws DaoException {
		// getByKey first checks existence, owner and expiry and throws on any failure, so such a
		// key is reported with getByKey's error; only a key passing all three reaches the scope
		// test.
		int scopeCode = scope.getCode ();
		
		PROAPIKey apiKey = getByKey (apiKeyString, currentDateTime);

		if (!apiKey.ScopeIsAuthorized(scopeCode))
		throw new DaoException(PROMSG_PROAI_APIKEY_NOT_AUTHORIZED.getCode (), 
				PROMSG_PROAI_APIKEY_NOT_AUTHORIZED, "Requested scope: " + scope.getName () + " key:", apiKey.getName() +  "/"
		+ apiKey.getUserEnc ());
	}		

}
