package com.ixvovex.pro.data.dao;

import com.ixvovex.pro.armi.authentication.PROUser;
import com.ixvovex.pro.armi.publishing.PROProject;
import com.ixvovex.pro.armi.session.PROSessionStatisticsEntry;
import com.ixvovex.pro.exceptions.DaoException;

import java.util.Date;
import java.util.List;

public interface PROSessionStatisticsEntryDao {

    /**
     * resolution is the unit of the date column; grouping names the columns to group by (date,
     * user, model, version, status), with dates bounding the period.
     */
    List<PROSessionStatisticsEntry> getStatistics(PROUser user, PROProject project, Date dateFrom, Date dateUntil, int resolution, String[] grouping) throws DaoException;

}
