/*
 * Declares how tickets are issued, filled and checked for users that are already validated, how
 * the master ticket is fetched by default or for a DNS name, and how a password digest is built
 * from a user and a password.
 */
package com.ixvovex.pro.common;

import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.authentication.PROUser;
import com.ixvovex.pro.exceptions.ExpectedUserException;
import com.ixvovex.pro.exceptions.ServiceException;

public interface ITicketSupport
{
  /**
   * Issues a ticket for a user that was already validated, with the given sequence number.
   */
  PROTicket createNewTicketForValidatedUser(PROUser user, int sequenceNr) throws ServiceException;
  
  PROTicket createNewTicketForValidatedUser(PROUser user, int[] groups, int sequenceNr, boolean useAD) throws ServiceException;
  
  void fillTicketForValidatedUser(PROTicket ticket, PROUser user) throws ServiceException;
  
  PROTicket getMasterTicket() throws ServiceException;

  PROTicket getMasterTicket(String dnsName) throws ServiceException;
  
  /**
   * ServiceMethodExecutor.checkTicket calls this, logs an ExpectedUserException at info and a
   * ServiceException at error, and rethrows both.
   */
  TicketSupport.PROTicketStatus CheckTicket(PROTicket ticket) throws ServiceException, ExpectedUserException;
  
  String createPasswordDigest(PROUser user, String password) throws ServiceException;
}
