/*
 * Ticket checks, user lookup and the logon outcome belong to AuthenticationService, and saving the
 * user belongs to UserService. This class holds the secret-handling and code-checking steps.
 * mfaLogin and isAuthenticated pass codeIsValid as a callback, so AuthenticationService applies
 * the result to the user it resolved. A code can only pass once a secret exists, and enableMfa or
 * generateQRCodeUri create one.
 */
package com.ixvovex.pro.authentication.mfa;

import com.ixvovex.armi.TimeOutException;
import com.ixvovex.armi.UserException;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.authentication.AuthenticationService;
import com.ixvovex.pro.data.entities.PROAuthenticationUser;
import com.ixvovex.pro.data.i18n.IMessageSupport;
import com.ixvovex.pro.data.i18n.MessageSupport.Message;
import com.ixvovex.pro.exceptions.DaoException;
import com.ixvovex.pro.exceptions.ExpectedUserException;
import com.ixvovex.pro.exceptions.ServiceException;
import com.ixvovex.pro.service.user.UserService;
import com.warrenstrange.googleauth.GoogleAuthenticator;
import com.warrenstrange.googleauth.GoogleAuthenticatorKey;
import com.warrenstrange.googleauth.GoogleAuthenticatorQRGenerator;

import jakarta.inject.Inject;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

/**
 * TOTP (RFC 6238, 6 digits, 30 s steps, one step of clock drift allowed) with the user's secret
 * stored in PROAuthenticationUser.mfaSecret. Enabling, disabling and the QR code need a ticket
 * that completed log-on; a wrong code counts as a failed log-on (see AuthenticationService).
 */
@Component
public class MfaAuthenticationService implements mfaAuthenticationInterface {

	/** Issuer shown by the authenticator app; it must not contain a colon. */
	private static final String ISSUER = "Ixvovex PRO";

	/**
	 * One instance serves both secret creation and code checks, so its settings fix the code
	 * length and time window for every user.
	 */
	private final GoogleAuthenticator googleAuthenticator = new GoogleAuthenticator();

	@Inject
	private AuthenticationService authenticationService;

	@Inject
	private UserService userService;

	@Inject
	private IMessageSupport messageSource;

	@Override
	@Transactional(rollbackFor = {UserException.class, TimeOutException.class})
	public void enableMfa(PROTicket ticket) throws UserException {
		PROAuthenticationUser user = authenticationService.getLoggedOnUser(ticket);
		// An existing secret is kept, so turning MFA on after scanning the QR code still matches
		// the app.
		if (StringUtils.isEmpty(user.getMfaSecret())) {
			user.setMfaSecret(googleAuthenticator.createCredentials().getKey());
		}
		user.setMfaActive(true);
		userService.updateUser(user);
	}

	@Override
	@Transactional(rollbackFor = {UserException.class, TimeOutException.class})
	public void disableMfa(PROTicket ticket) throws UserException {
		PROAuthenticationUser user = authenticationService.getLoggedOnUser(ticket);
		user.setMfaActive(false);
		// Clearing the secret means the next enable or QR call creates a new one, and the app must
		// be enrolled again.
		user.setMfaSecret(null);
		userService.updateUser(user);
	}

	@Override
	@Transactional(rollbackFor = {UserException.class, TimeOutException.class})
	public String generateQRCodeUri(PROTicket ticket) throws UserException {
		PROAuthenticationUser user = authenticationService.getLoggedOnUser(ticket);
		if (StringUtils.isEmpty(user.getMfaSecret())) {
			user.setMfaSecret(googleAuthenticator.createCredentials().getKey());
			// Saved at once so that later code checks use the same secret this URI carries;
			// otherwise each call would hand out a different secret.
			userService.updateUser(user);
		}
		GoogleAuthenticatorKey key = new GoogleAuthenticatorKey.Builder(user.getMfaSecret()).build();
		// The account label is login@environment, for example "jdoe@ROOT".
		return GoogleAuthenticatorQRGenerator.getOtpAuthTotpURL(ISSUER, user.getLogin() + "@" + ticket.user.environment, key);
	}

	@Override
	public PROTicket mfaLogin(PROTicket ticket, String code) throws UserException {
		// codeIsValid runs against the user that AuthenticationService resolves from the ticket,
		// not one loaded here.
		return authenticationService.completeMfaLogon(ticket, user -> codeIsValid(user, code));
	}

	/**
	 * False for a wrong code; an unknown or blocked user is refused.
	 */
	@Override
	public boolean isAuthenticated(String environment, String username, String code) throws UserException {
		try {
			authenticationService.verifyCredential(environment, username, user -> codeIsValid(user, code),
					Message.PROMSG_PROAI_USRAUTHMFA);
			return true;
		} catch (ExpectedUserException e) {
			// Only the wrong-code error becomes false; any other refusal of the same exception
			// type is rethrown.
			if (e.getErrorCode() == Message.PROMSG_PROAI_USRAUTHMFA.getCode()) {
				return false;
			}
			throw e;
		}
	}

	@Override
	@Transactional(readOnly = true)
	public boolean mfaEnabled(PROTicket ticket) throws UserException {
		try {
			return userService.getUser(ticket.user.environment, ticket.user.username).isMfaActive();
		} catch (DaoException e) {
			// The DAO error is rethrown with its code kept and its message localized.
			throw new ServiceException(e.getErrorCode(), messageSource.getMessage(e.getMessageObject(), e.getMessageParts()), e);
		}
	}

	private boolean codeIsValid(PROAuthenticationUser user, String code) {
		String secret = user.getMfaSecret();
		// A null code becomes empty and spaces are dropped, so "123 456" is checked as 123456.
		String digits = StringUtils.deleteWhitespace(StringUtils.defaultString(code));
		// The nine-digit cap keeps Integer.parseInt below overflow, since the largest int has ten
		// digits.
		if (StringUtils.isEmpty(secret) || digits.isEmpty() || digits.length() > 9 || !StringUtils.isNumeric(digits)) {
			return false;
		}
		return googleAuthenticator.authorize(secret, Integer.parseInt(digits));
	}
}
