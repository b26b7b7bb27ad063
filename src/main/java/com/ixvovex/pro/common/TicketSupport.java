/*
 * Builds and checks PROTicket objects. A new ticket gets the user, a copy of the group ids, the
 * expiration, DNS name, sequence number, AD flag and an MFA flag read from the user record, and
 * then ticketHash is computed with the cluster instance key. CheckTicket recomputes that hash with
 * the same key, compares it with the stored value, then checks expiration, and throws for any
 * ticket that is not valid. Overloads without a DNS name take it from the calling thread's
 * ExecutionContext, so they need a context started on that thread.
 */
package com.ixvovex.pro.common;

import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.authentication.PROUser;
import com.ixvovex.pro.common.context.ExecutionContextManager;
import com.ixvovex.pro.data.entities.PROAuthenticationUser;
import com.ixvovex.pro.data.i18n.MessageSupport;
import com.ixvovex.pro.exceptions.DaoException;
import com.ixvovex.pro.exceptions.ExpectedUserException;
import com.ixvovex.pro.exceptions.ServiceException;
import com.ixvovex.pro.service.config.ConfigurationService;
import com.ixvovex.pro.service.user.GroupService;
import com.ixvovex.pro.service.user.UserService;
import com.google.gson.Gson;

import jakarta.inject.Inject;

import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import org.apache.commons.io.Charsets;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Utility class for operations on objects of type PROTicket.
 */
@Component("ticketSupport")
public class TicketSupport implements ITicketSupport {

	public static enum PROTicketStatus {
		TICKET_OK, TICKET_INVALID, TICKET_EXPIRED
	};

	@Inject
	private MessageSupport messageSource;

	@Inject
	private ConfigurationService configurationService;

	@Inject
	private GroupService groupService;

	@InjectLogger
	private Logger logger;
	
	@Inject
	private UserService userService;

	/**
	 * Group ids are looked up by the user's entity and unboxed into an int array. useAD is false
	 * on this path.
	 */
	@Override
	public PROTicket createNewTicketForValidatedUser(PROUser user, int sequenceNr) throws ServiceException {
		List<Integer> groups = groupService.getGroupIdsByUser(user.entity);
		return constructNewTicketForValidatedUser(user, ArrayUtils.toPrimitive(groups.toArray(new Integer[groups.size()])), sequenceNr, false, ExecutionContextManager.getContext().getDnsName());
	}

	@Override
	public PROTicket createNewTicketForValidatedUser(PROUser user, int[] groups, int sequenceNr, boolean useAD) throws ServiceException {
		return constructNewTicketForValidatedUser(user, groups, sequenceNr, useAD, ExecutionContextManager.getContext().getDnsName());
	}

	/**
	 * Overwrites the fields of an existing ticket in place and rehashes it, using sequence number
	 * 1 and useAD false.
	 */
	@Override
	public void fillTicketForValidatedUser(PROTicket ticket, PROUser user) throws ServiceException {
		List<Integer> groups = groupService.getGroupIdsByUser(user.entity);
		int[] groupsIntArray = ArrayUtils.toPrimitive(groups.toArray(new Integer[groups.size()]));
		fillTicket(ticket, user, groupsIntArray, 1, false, ExecutionContextManager.getContext().getDnsName());
	}

	@Override
	public PROTicket getMasterTicket() throws ServiceException {
		return getMasterTicket(ExecutionContextManager.getContext().getDnsName());
	}

	/**
	 * The ticket is for a fixed user "admin" in environment "ROOT" with entity 0 and one fixed
	 * group id. It still goes through fillTicket, so its MFA flag comes from looking up
	 * ROOT/admin.
	 */
	@Override
	public PROTicket getMasterTicket(String dnsName) throws ServiceException {
		final PROUser user = new PROUser();
		user.environment = "ROOT";
		user.username = "admin";
		user.entity = 0;
		final int[] groups = { 128 };
		return constructNewTicketForValidatedUser(user, groups, 1, false, dnsName);
	}

	private PROTicket constructNewTicketForValidatedUser(PROUser user, int[] groups, int sequenceNr, boolean useAD, String dnsName)
			throws ServiceException {
		PROTicket newTicket = new PROTicket();
		fillTicket(newTicket, user, groups, sequenceNr, useAD, dnsName);
		return newTicket;
	}

	private void fillTicket(PROTicket ticket, PROUser user, int[] groups, int sequenceNr, boolean useAD, String dnsName) throws ServiceException {
		ticket.user = user;
		// Copying the groups keeps later changes to the caller's array from altering the ticket
		// after its hash is computed.
		ticket.groups = Arrays.copyOf(groups, groups.length);
		// TicketUseIsValid compares this value directly with System.currentTimeMillis(), so it is
		// used as an absolute time in epoch milliseconds.
		ticket.expiration = configurationService.getTicketExpiration();
		ticket.dnsName = dnsName;
		ticket.sequenceNumber = sequenceNr;
		ticket.useAD = useAD;
		
		boolean MFA_required = false;
		// If the user lookup throws DaoException, the ticket is marked as requiring MFA instead of
		// the call failing.
		try {
			PROAuthenticationUser userInfo = userService.getUser(user.environment, user.username);
			MFA_required = userInfo.isMfaActive();
    	}
    	catch (DaoException e) {
    		e.printStackTrace();
    		MFA_required = true;
    	}
		ticket.mfa_required = MFA_required;

		// This runs last, after every other field is assigned. It uses the same cluster key that
		// CheckTicket later uses to recompute and compare the hash.
		ticket.ticketHash = TicketTools.ticketHashCode(ticket, configurationService.getClusterInstanceKey());
	}

	/**
	 * A null or empty password is rejected. Otherwise the result is an HMAC-SHA256 over the
	 * password and environment + "/" + username, for example "ROOT/admin", upper-cased, which ties
	 * the digest to the user.
	 */
	@Override
	public String createPasswordDigest(PROUser user, String password) throws ServiceException {
		// Check if the password is empty
		if (StringUtils.isEmpty(password)) {
			throw new ServiceException(MessageSupport.Message.PROMSG_PROAI_PASSWDEMPTY.getCode(), messageSource.getMessage(MessageSupport.Message.PROMSG_PROAI_PASSWDEMPTY));
		}

		// Calculate a password hash
		return TicketTools.hmacDigest(password, user.environment + "/" + user.username, "hmacSHA256").toUpperCase();
	}

	@Override
	public PROTicketStatus CheckTicket(PROTicket ticket) throws ServiceException, ExpectedUserException {
		// The status starts as invalid, so any path that does not pass both checks ends as
		// TICKET_INVALID.
		PROTicketStatus status = PROTicketStatus.TICKET_INVALID;

		if (ticket != null && ticket.user != null && ticket.user.username != null && !ticket.user.username.isEmpty()) {
			// get the key of the current instance
			String key = configurationService.getClusterInstanceKey();

			// calculate a ticketHashCode with this key
			if (!TicketTools.ticketHashCode(ticket, key).equals(ticket.ticketHash)) {
				// ticket validation failed
				status = PROTicketStatus.TICKET_INVALID;
			} else {
				// Expiry is checked only after the hash matches, so an altered ticket is reported
				// as invalid, never as expired.
				if (!TicketUseIsValid(ticket)) {
					// ticket is correct, but expired
					status = PROTicketStatus.TICKET_EXPIRED;
				} else {
					// ticket validated
					status = PROTicketStatus.TICKET_OK;
				}
			}
		} else {
			// missing or corrupted properties in ticket
			status = PROTicketStatus.TICKET_INVALID;
		}
		logger.trace("ticket status={}", status);
		// Only TICKET_OK is ever returned. The invalid and expired results become
		// ExpectedUserException, with the status passed into the message.
		if (status == PROTicketStatus.TICKET_INVALID) {
			throw new ExpectedUserException(MessageSupport.Message.PROMSG_PROAI_BADREQINVTKT.getCode(), messageSource.getMessage(MessageSupport.Message.PROMSG_PROAI_BADREQINVTKT, status));
		} else if (status == PROTicketStatus.TICKET_EXPIRED) {
			throw new ExpectedUserException(MessageSupport.Message.PROMSG_PROAI_EXPIREDINVTKT.getCode(), messageSource.getMessage(MessageSupport.Message.PROMSG_PROAI_EXPIREDINVTKT, status));
		}
		return status;
	}

	/**
	 * Checks whether the current time is before the expiration time.
	 * 
	 * @param ticket
	 *            PROTicket object.
	 * @return true if expiration is valid, false if it is invalid (this is in case ticket is valid, but not anymore).
	 */
	private boolean TicketUseIsValid(PROTicket ticket) {
		return System.currentTimeMillis() < ticket.expiration;
	}

	/**
	 * Serialises the whole ticket to JSON with Gson, takes the UTF-8 bytes and encodes them as
	 * standard Base64.
	 */
	public static String toBas64Json(PROTicket ticket) {
		return Base64.getEncoder().encodeToString(new Gson().toJson(ticket).getBytes(Charsets.UTF_8));
	}
}
