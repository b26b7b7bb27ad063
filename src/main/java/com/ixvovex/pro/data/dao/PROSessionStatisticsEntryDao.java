package com.ixvovex.pro.data.dao;

import com.ixvovex.pro.armi.authentication.PROUser;
import com.ixvovex.pro.armi.publishing.PROProject;
import com.ixvovex.pro.armi.session.PROSessionStatisticsEntry;
import com.ixvovex.pro.exceptions.DaoException;

import java.util.Date;
import java.util.List;

public interface PROSessionStatisticsEntryDao {

    /**
     * statusFlags is an integer filter on session status; groups narrows results to those groups,
     * with dates bounding the period.
     */
    List<PROSessionStatisticsEntry> getStatistics(PROUser user, PROProject project, Date dateFrom, Date dateUntil, int statusFlags, String[] groups) throws DaoException;

}
