/*
 * Stores binary values under a composite key of key, project and the ticket's user entity, working
 * through the binary-object DAO inside Spring transactions. Reads map stored objects to ValueData
 * or KeyData transfer objects. A write first builds a complete object, then either creates it or,
 * when a row already exists, updates it after an optimistic version check. Empty keys are rejected
 * with code 400, and DAO failures in get and put are rethrown as UserException code 500 with a
 * message resolved through messageSource.
 */
package com.ixvovex.pro.kvstore;

import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.LifecycleBeanWithMessageSupport;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.keyvalue.KeyData;
import com.ixvovex.pro.armi.keyvalue.KeyEntryList;
import com.ixvovex.pro.armi.keyvalue.ValueData;
import com.ixvovex.pro.authentication.IAuthenticationService;
import com.ixvovex.pro.data.dao.IWebuiBinaryObjectDao;
import com.ixvovex.pro.data.entities.WebuiBinaryObject;
import com.ixvovex.pro.data.entities.WebuiBinaryObjectPK;
import com.ixvovex.pro.exceptions.DaoException;
import com.ixvovex.pro.exceptions.ExpectedUserException;

import jakarta.inject.Inject;

import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
public class KeyValueServiceImpl extends LifecycleBeanWithMessageSupport implements KeyValueService {
	/**
	 * Substituted in put when the caller passes an empty MIME type.
	 */
	private static final String MIME_TYPE_NULL_VALUE = "application/octet-stream";

	@Inject
	private IWebuiBinaryObjectDao webuiBinaryObjectDao;
	@Inject
	private IAuthenticationService authenticationService;

	@Override
	public PROTicket refresh(PROTicket proTicket) throws UserException, TimeOutException {
		return this.authenticationService.RefreshTicket(proTicket);
	}

	@Override
	@Transactional(readOnly = true)
	public ValueData get(PROTicket proTicket, int projectId, String key) throws UserException {
		verifyEmptyKey(key);

		try {
			// The ticket's user entity is part of the primary key, so the same key and project can
			// hold a separate value for each user.
			Optional<WebuiBinaryObject> webuiBinaryObject = this.webuiBinaryObjectDao.find(key, projectId, proTicket.user.entity);

			// A missing entry becomes ExpectedUserException 404, which leaves the try block
			// untouched because it is not a DaoException.
			return getValueData(webuiBinaryObject
					.orElseThrow(() -> new ExpectedUserException(404,
							"Key doesn't exist")));
		} catch (DaoException e) {
			throw wrapToUserException(e);
		}
	}

	@Override
	@Transactional(readOnly = true)
	public KeyEntryList find(PROTicket proTicket, int projectId, String key, boolean recursive) throws UserException {
		verifyEmptyKey(key);

		var userId = proTicket.user.entity;
		// recursive is passed to the DAO unchanged; an empty result list yields a KeyEntryList
		// with no entries.
		List<WebuiBinaryObject> webuiBinaryObjects = this.webuiBinaryObjectDao.findLike(key, projectId, userId, recursive);

		return getKeyEntryList(webuiBinaryObjects);
	}

	/**
	 * Declaring UserException as a rollback cause makes the checked 409 and 500 failures roll back
	 * the transaction, which Spring does not do for checked exceptions by default.
	 */
	@Override
	@Transactional(rollbackFor = UserException.class)
	public void put(PROTicket proTicket, int projectId, String key, byte[] value, int currentSerialNr, String mimeType) throws UserException {
		try {
			verifyEmptyKey(key);

			mimeType = mimeType.isEmpty() ? MIME_TYPE_NULL_VALUE : mimeType;
			// The object is built before the lookup so that one instance, with the new data, MIME
			// type and a fresh updatedAt, serves both the create and the update path.
			WebuiBinaryObject wbo = constructWebuiBinaryObject(proTicket, key, projectId, value, currentSerialNr, mimeType);
			Optional<WebuiBinaryObject> existing = this.webuiBinaryObjectDao.find(key, projectId, proTicket.user.entity);

			if (existing.isPresent()) {
				var existingWbo = existing.get();

				logger.info(String.format("wbo found for key '%s', projectId '%d', userId '%s'", key, projectId, proTicket.user.entity));
				// With a stored version of 3, a request carrying 3 or 2 is rejected with 409,
				// while 4 or 10 passes; gaps between versions are allowed.
				var storedCurrentSerialNr = existingWbo.getVersion();

				logger.info(String.format("stored version '%s'", storedCurrentSerialNr));
				logger.info(String.format("new version '%s'", currentSerialNr));

				// the new version must be strictly higher than the stored one
				if (storedCurrentSerialNr >= currentSerialNr) {
					var message = String.format("Not correct version '%d' for key '%s', expected more than '%d'", currentSerialNr, key, storedCurrentSerialNr);
					logger.error(message);
					throw new ExpectedUserException(409, message);
				}

				logger.info(String.format("updating record with key '%s', projectId '%d', userId '%s', version '%s'", key, projectId, proTicket.user.entity, currentSerialNr));
				wbo.setVersion(currentSerialNr);
				// The update passes the freshly built object, not existingWbo, so the stored value
				// and MIME type are replaced by the request's.
				this.webuiBinaryObjectDao.update(wbo);
			} else {
				logger.info(String.format("creating new record with key '%s', projectId '%d', userId '%s', version '%s'", key, projectId, proTicket.user.entity, currentSerialNr));
				this.webuiBinaryObjectDao.create(wbo);
			}
		} catch (DaoException e) {
			// Logging inside the catch records which key, project, user and version failed before
			// the error is turned into code 500.
			logger.error(String.format("exception for put record with key '%s', projectId '%d', userId '%s', version '%s'", key, projectId, proTicket.user.entity, currentSerialNr));
			throw wrapToUserException(e);
		}
	}

	@Override
	@Transactional(rollbackFor = UserException.class)
	public void remove(PROTicket proTicket, int projectId, String key) throws UserException {
		verifyEmptyKey(key);

		// Deletion uses the same key, project and user triple as get, without first checking that
		// the entry exists.
		this.webuiBinaryObjectDao.delete(key, projectId, proTicket.user.entity);
	}

	public int getPhase() {
		return Integer.MAX_VALUE;
	}

	private void verifyEmptyKey(String key) throws UserException {
		// Only the empty string is rejected; a key made of spaces passes.
		if (key.isEmpty()) {
			throw new ExpectedUserException(400, "Empty key");
		}
	}

	private ValueData getValueData(WebuiBinaryObject webuiBinaryObject) {
		ValueData valueData = new ValueData();
		valueData.serialNo = webuiBinaryObject.getVersion();
		valueData.mimeType = webuiBinaryObject.getMimeType();
		valueData.value = webuiBinaryObject.getDataValue();
		return valueData;
	}

	private KeyEntryList getKeyEntryList(List<WebuiBinaryObject> webuiBinaryObjects) {
		var keyDataList = webuiBinaryObjects.stream().map(this::getKeyData).collect(Collectors.toList());
		KeyEntryList keyEntryList = new KeyEntryList();
		keyEntryList.dataEntries = keyDataList;
		return keyEntryList;
	}

	private KeyData getKeyData(WebuiBinaryObject x) {
		KeyData keyData = new KeyData();
		// Only the key part of the composite primary key is returned, since project and user are
		// already fixed by the request.
		keyData.key = x.getPk().getKey();
		keyData.mimeType = x.getMimeType();
		keyData.serialNo = x.getVersion();
		return keyData;
	}
	private WebuiBinaryObject constructWebuiBinaryObject(PROTicket proTicket, String key, int projectId, byte[] value, int currentSerialNr, String mimeType) {
		WebuiBinaryObject wbo = new WebuiBinaryObject();
		var pk = new WebuiBinaryObjectPK();
		pk.setKey(key);
		pk.setProjectId(projectId);
		var userId = proTicket.user.entity;
		pk.setUserEnc(userId);
		wbo.setPk(pk);
		wbo.setVersion(currentSerialNr);
		wbo.setDataValue(value);
		wbo.setMimeType(mimeType);
		// updatedAt takes the current time on every put, for new and updated entries alike.
		wbo.setUpdatedAt(new Date());
		return wbo;
	}


	/**
	 * The DAO error's message object and parts are resolved through messageSource, while the
	 * returned code is always 500, whatever the DAO error code was.
	 */
	private UserException wrapToUserException(DaoException e) throws UserException {
		return new UserException(500, getDaoExceptionMessage(e));
	}

	private String getDaoExceptionMessage(DaoException e) {
		return messageSource.getMessage(e.getMessageObject(), e.getMessageParts());
	}
}
