package com.ixvovex.pro.authentication.mfa;

import com.ixvovex.armi.UserException;
import com.ixvovex.pro.armi.authentication.PROTicket;

/**
 * Multi-factor authentication with one-time codes (TOTP) of an authenticator app.
 * <p>
 * Login of a user with MFA active gives a ticket that only serves the MFA step (mfa_required is
 * true); mfaLogin trades it plus a valid code for the final ticket.
 */
public interface mfaAuthenticationInterface {

	/**
	 * Switches MFA on for the ticket's user, creating the secret if the user has none yet.
	 */
	void enableMfa(PROTicket ticket) throws UserException;

	/**
	 * Switches MFA off for the ticket's user and forgets the secret.
	 */
	void disableMfa(PROTicket ticket) throws UserException;

	/**
	 * The otpauth:// URI (to show as a QR code) of the ticket's user's secret, creating the secret
	 * if the user has none yet.
	 */
	String generateQRCodeUri(PROTicket ticket) throws UserException;

	/**
	 * The final ticket for the user of the ticket, if the code is valid.
	 */
	PROTicket mfaLogin(PROTicket ticket, String code) throws UserException;

	/**
	 * Whether the code is valid for the user's secret; a wrong code counts as a failed logon.
	 */
	boolean isAuthenticated(String environment, String username, String code) throws UserException;

	/**
	 * Whether MFA is active for the ticket's user, read from the stored user rather than from the
	 * ticket.
	 */
	boolean mfaEnabled(PROTicket ticket) throws UserException;
}
