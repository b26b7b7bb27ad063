/*
 * Builds and runs one JPQL aggregate query over session requests and turns each result row into a
 * statistics entry. getStatistics assembles the text in four stages: the chosen grouping columns,
 * seven fixed aggregates over queue and run times, optional filters on submit time, owner, project
 * and version, and a GROUP BY in the same order as the selection. getDateField supplies the date
 * expression used in both SELECT and GROUP BY, and isNotEmptyDate decides which time bounds apply.
 * Named parameters are bound only for filters that were added, and row columns are read back by
 * position in the order they were selected.
 */
package com.ixvovex.pro.data.dao.impl;

import com.ixvovex.pro.armi.authentication.PROUser;
import com.ixvovex.pro.armi.publishing.PROProject;
import com.ixvovex.pro.armi.session.PROSessionStatisticsEntry;
import com.ixvovex.pro.common.InjectLogger;
import com.ixvovex.pro.data.dao.PROSessionStatisticsEntryDao;
import com.ixvovex.pro.data.entities.PROAuthenticationUser;
import com.ixvovex.pro.data.entities.PROSessionRequest;
import com.ixvovex.pro.data.i18n.MessageSupport;
import com.ixvovex.pro.exceptions.DaoException;

import jakarta.persistence.TypedQuery;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang3.ObjectUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.springframework.stereotype.Component;

/**
 * Statistics DAO class.
 */
@Component("PROSessionStatisticsEntryDao")
public class PROSessionStatisticsEntryDaoImpl extends GenericDao<PROSessionRequest> implements PROSessionStatisticsEntryDao {

    /**
     * logger.
     */
    @InjectLogger
    private Logger logger;

    /** {@inheritDoc} */
    @SuppressWarnings("null")
    @Override
    public List<PROSessionStatisticsEntry> getStatistics(PROUser user, PROProject project,
            Date beginDate, Date endDate, int resolution, String[] grouping) throws DaoException {
        // The same expression is reused in GROUP BY, so the selected date value and the grouping
        // key always agree.
        String dateField = getDateField(resolution);
        StringBuilder queryString = new StringBuilder("SELECT");
        // Select the grouping fields.
        for (String group : grouping) {
            // Each grouping name adds one column ending in a comma, and that comma separates it
            // from the aggregates; with no grouping the text reads "SELECT COUNT(*)...". The order
            // of this loop fixes the column positions read back below.
            if (group.equals("date")) {
                queryString.append(" ").append(dateField).append(" AS d,");
            } else if (group.equals("user")) {
                queryString.append(" s.owner.pk.userEnc,");
            } else if (group.equals("model")) {
                queryString.append(" s.project,");
            } else if (group.equals("version")) {
                queryString.append(" s.projectVersion,");
            } else if (group.equals("status")) {
                queryString.append(" s.status,");
            } else {
                // An unknown name aborts before any query runs, so the GROUP BY loop and the row
                // mapping only ever see the five known names.
                throw new DaoException(MessageSupport.Message.PROMSG_PROT_INVALIDGROUPING.getCode(), MessageSupport.Message.PROMSG_PROT_INVALIDGROUPING, group);
            }
        }

        // Add other fields to query.
        queryString.append(" COUNT(*), MIN(s.queueTime), AVG(s.queueTime), MAX(s.queueTime), ");
        queryString.append("MIN(s.runTime), AVG(s.runTime), MAX(s.runTime) ");
        // type is the entity class held by GenericDao, and its simple name serves as the JPQL
        // entity name.
        queryString.append("FROM ").append(type.getSimpleName()).append(" s ");
        // These five tests mirror the five filters below one for one, so "WHERE 1=1 AND " is
        // written only when at least one condition follows it.
        if (isNotEmptyDate(beginDate) || isNotEmptyDate(endDate) || !PROAuthenticationUser.isWildcardUser(user) || StringUtils.isNotEmpty(project.name) || StringUtils.isNotEmpty(project.version)) {
            queryString.append("WHERE 1=1 AND ");
        }
        // multipleConditions records whether a condition is already written, so " AND " goes only
        // between conditions; the three other flags record which named parameters must be bound
        // later.
        boolean multipleConditions = false;
        boolean userSpecified = false;
        boolean projectSpecified = false;
        boolean projectVersionSpecified = false;
        // Add search conditions.
        if (isNotEmptyDate(beginDate)) {
            queryString.append("s.submitTime > '");
            // The bound is written as a quoted literal with the pattern shown, in the JVM's
            // default time zone. The comparison is strict, so a request submitted exactly at the
            // bound is left out.
            queryString.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(beginDate));
            queryString.append("'");
            multipleConditions = true;
        }
        if (isNotEmptyDate(endDate)) {
            if (multipleConditions) {
                queryString.append(" AND ");
            }
            queryString.append("s.submitTime < '");
            queryString.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(endDate));
            queryString.append("'");
            multipleConditions = true;
        }
        if (!PROAuthenticationUser.isWildcardUser(user)) {
            if (multipleConditions) {
                queryString.append(" AND ");
            }
            // Compares the encoded user key with user.entity, which is bound to :owner after the
            // query is built.
            queryString.append("s.owner.pk.userEnc = :owner");
            multipleConditions = true;
            userSpecified = true;
        }
        if (StringUtils.isNotEmpty(project.name)) {
            if (multipleConditions) {
                queryString.append(" AND ");
            }
            // Both sides are lowered, so the project name matches regardless of case.
            queryString.append("lower(s.project) = lower(:project)");
            multipleConditions = true;
            projectSpecified = true;
        }
        if (StringUtils.isNotEmpty(project.version)) {
            if (multipleConditions) {
                queryString.append(" AND ");
            }
            queryString.append("lower(s.projectVersion) = lower(:projectVersion)");
            // This is the last condition, so multipleConditions needs no update here.
            projectVersionSpecified = true;
        }

        if (grouping.length > 0) {
            // The flag is reused here to place commas between the GROUP BY keys.
            multipleConditions = false;
            queryString.append(" GROUP BY ");
            for (String group : grouping) {
                if (group.equals("date")) {
                    if (multipleConditions) {
                        queryString.append(", ");
                    }
                    queryString.append(dateField);
                    multipleConditions = true;
                } else if (group.equals("user")) {
                    if (multipleConditions) {
                        queryString.append(", ");
                    }
                    queryString.append("s.owner");
                    multipleConditions = true;
                } else if (group.equals("model")) {
                    if (multipleConditions) {
                        queryString.append(", ");
                    }
                    queryString.append("s.project");
                    multipleConditions = true;
                } else if (group.equals("version")) {
                    if (multipleConditions) {
                        queryString.append(", ");
                    }
                    queryString.append("s.projectVersion");
                    multipleConditions = true;
                } else if (group.equals("status")) {
                    if (multipleConditions) {
                        queryString.append(", ");
                    }
                    queryString.append("s.status");
                    multipleConditions = true;

                }
            }
        }

        // Each parameter is bound only when its placeholder was written, because JPA rejects
        // setting a name the query does not contain.
        TypedQuery<Object[]> query = em.createQuery(queryString.toString(), Object[].class);
        if (userSpecified) {
            query.setParameter("owner", user.entity);
        }
        if (projectSpecified) {
            query.setParameter("project", project.name);
        }
        if (projectVersionSpecified) {
            query.setParameter("projectVersion", project.version);
        }
        // Row layout is one column per grouping name in the given order, then count, queue
        // min/avg/max and run min/avg/max. For grouping {"date","status"}, objArr[0] is the
        // period, objArr[1] the status and objArr[2] the count.
        List<Object[]> result = query.getResultList();

        List<PROSessionStatisticsEntry> statsList = new ArrayList<>();
        int index;
        for (Object[] objArr : result) {
            // index restarts for each row and advances once per grouping column, so the aggregates
            // always start right after those columns.
            index = 0;
            PROSessionStatisticsEntry entry = new PROSessionStatisticsEntry();
            if (grouping.length > 0) {
                for (String group : grouping) {
                    if (group.equals("date")) {
                        entry.period = (String) objArr[index++];
                    } else {
                        switch (group) {
                            case "user":
                                entry.user.entity = (Integer) objArr[index++];
                                break;
                            case "model":
                                entry.project.name = (String) objArr[index++];
                                break;
                            case "version":
                                entry.project.version = (String) objArr[index++];
                                break;
                            case "status":
                                entry.status = (Integer) objArr[index++];
                                break;
                        }
                    }
                }
            }
            // In JPQL, COUNT yields a Long and AVG a Double, hence the different defaults and
            // casts. Nulls appear when a group has no time values, or when there is no grouping
            // and nothing matches; in that case the single row has count 0 and its null times
            // become 0.
            entry.submitted = (int) ((long) ObjectUtils.defaultIfNull(objArr[index++], 0L));
            entry.queueTime.min = (int) ObjectUtils.defaultIfNull(objArr[index++], 0);
            entry.queueTime.avg = (int) (double) ObjectUtils.defaultIfNull(objArr[index++], 0d);
            entry.queueTime.max = (int) ObjectUtils.defaultIfNull(objArr[index++], 0);
            entry.runTime.min = (int) ObjectUtils.defaultIfNull(objArr[index++], 0);
            entry.runTime.avg = (int) (double) ObjectUtils.defaultIfNull(objArr[index++], 0d);
            // This is the last column, so index is not advanced.
            entry.runTime.max = (int) ObjectUtils.defaultIfNull(objArr[index], 0);
            logger.trace("Got statistics entry {}", entry);
            statsList.add(entry);
        }
        return statsList;
    }

    /**
     * Get a string that can be used in the GROUP BY part to extract the
     * required date string.
     *
     * @param resolution resolution aggregation.
     *
     * @return string we can use to group on.
     */
    private String getDateField(int resolution) {
        // resolution selects a prefix of dateCreated. If it holds text such as "yyyy-MM-dd
        // HH:mm:ss", lengths 4, 7, 10, 13 and 16 keep year, month, day, hour and minute, so
        // resolution 3 puts all requests of one day in one group. Any other value uses the full
        // column, giving one group per distinct timestamp.
        String dateField;
        switch (resolution) {
            case 1:
                dateField = "SUBSTRING(s.dateCreated,1,4)";
                break;
            case 2:
                dateField = "SUBSTRING(s.dateCreated,1,7)";
                break;
            case 3:
                dateField = "SUBSTRING(s.dateCreated,1,10)";
                break;
            case 4:
                dateField = "SUBSTRING(s.dateCreated,1,13)";
                break;
            case 5:
                dateField = "SUBSTRING(s.dateCreated,1,16)";
                break;
            default:
                dateField = "s.dateCreated";
                break;
        }
        return dateField;
    }

    /**
     * date is not empty.
     * @param date date to test.
     * @return true if not empty date.
     */
    private boolean isNotEmptyDate(Date date) {
        // Epoch zero marks an unset bound, so callers pass new Date(0) rather than null to leave a
        // side open. equals compares milliseconds, so only exactly zero counts as empty.
        return !date.equals(new Date(0));
    }
}
