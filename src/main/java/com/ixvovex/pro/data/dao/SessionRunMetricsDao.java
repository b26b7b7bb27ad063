/*
 * Extends the generic DAO for session run metrics with one method that takes a session run and an
 * activity and returns a metrics entity.
 */
package com.ixvovex.pro.data.dao;

import com.ixvovex.pro.armi.metering.Activity;
import com.ixvovex.pro.data.entities.SessionRun;
import com.ixvovex.pro.data.entities.SessionRunMetrics;
import com.ixvovex.pro.exceptions.DaoException;

public interface SessionRunMetricsDao extends IGenericDao<SessionRunMetrics> {

    SessionRunMetrics updateOrElseInsert(SessionRun sessionRun, Activity activity) throws DaoException;

}
