/*
 * Declares usage retrieval by date range or by continuation token; unlike ISessionManagerService,
 * it declares no checked exceptions.
 */
package com.ixvovex.pro.session;

import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.session.SessionUsageResult;

public interface ISessionsUsageService {
    SessionUsageResult Retrieve(PROTicket ticket, long beginDate, long endDate);

    SessionUsageResult ContinueRetrieve(PROTicket ticket, String continuationToken);
}
