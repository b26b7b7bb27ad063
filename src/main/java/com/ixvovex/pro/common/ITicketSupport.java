package com.ixvovex.pro.common;

import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.authentication.PROUser;
import com.ixvovex.pro.exceptions.ExpectedUserException;
import com.ixvovex.pro.exceptions.ServiceException;

public interface ITicketSupport
{
  /**
   * Issues a ticket for a user that was already validated; the validity argument sets how long it
   * lasts.
   */
  PROTicket createNewTicketForValidatedUser(PROUser PROUser, int ticketValidity) throws ServiceException;
  
  PROTicket createNewTicketForValidatedUser(PROUser PROUser, int[] m_LicensedGroups, int ticketValidity, boolean licenseCreater) throws ServiceException;
  
  void fillTicketForValidatedUser(PROTicket ticket, PROUser PROUser) throws ServiceException;
  
  PROTicket getMasterTicket() throws ServiceException;

  PROTicket getMasterTicket(String dnsName) throws ServiceException;
  
  /**
   * Either throws or reports a status; ExpectedUserException signals an ordinary invalid ticket,
   * ServiceException an internal failure.
   */
  TicketSupport.PROTicketStatus CheckTicket(PROTicket ticket) throws ServiceException, ExpectedUserException;
  
  String createPasswordDigest(PROUser PROUser, String digeststring) throws ServiceException;
}
