/*
 * Lists session requests as PROSessionListEntry views by building a native SQL query over
 * session_requests, left-joined to the request info, user, environment, model, ixvovex and
 * category tables. The two public list methods and getAllById share getBaseQuery for the select
 * list and joins, and getDeletedWhereClause for the trailing filters. They bind their parameters
 * and then pass the query to getPROSessionListEntry, which drops rows the ticket may not read and
 * maps each remaining row through the create* helpers. The Fields enum ties each selected column
 * to its position in the row array, so its declaration order is the contract between the SELECT
 * list and every read.
 */
package com.ixvovex.pro.data.dao.impl;

import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.authentication.PROUser;
import com.ixvovex.pro.armi.publishing.PROIxvovexEntry;
import com.ixvovex.pro.armi.publishing.PROProject;
import com.ixvovex.pro.armi.publishing.PROProjectEntry;
import com.ixvovex.pro.armi.session.PRORequestInfo;
import com.ixvovex.pro.armi.session.PROSession;
import com.ixvovex.pro.armi.session.PROSessionListEntry;
import com.ixvovex.pro.authentication.AuthenticationHelper;
import com.ixvovex.pro.authentication.data.EntityAuthorizationList;
import com.ixvovex.pro.common.KeyValuePairList;
import com.ixvovex.pro.data.dao.PROSessionListEntryDao;
import com.ixvovex.pro.data.entities.IxvovexSessionState;
import com.ixvovex.pro.data.entities.PROAuthenticationUser;
import com.ixvovex.pro.data.entities.PROSessionRequest;
import com.ixvovex.pro.data.util.PROSessionRequestHelper;
import com.google.common.base.Function;
import com.google.common.collect.Collections2;

import jakarta.persistence.Query;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

/**
 * @see PROSessionListEntryDao
 */
@Component(value = "PROSessionListEntryDao")
public class PROSessionListEntryDaoImpl extends GenericDao<PROSessionRequest> implements PROSessionListEntryDao {

    /**
     * Passes NOT_IN with the single deleted status, so any status other than AS_DELETED matches;
     * sessions created before dateFrom are excluded.
     */
    @Override
    public List<PROSessionListEntry> getNotDeletedSessions(PROTicket ticket, PROUser user, PROProject model, Date dateFrom) {
        return getSessions(ticket, user, model, StatusOperator.NOT_IN, dateFrom, IxvovexSessionState.AS_DELETED.ordinal());
    }

    /**
     * Uses the epoch as the lower creation bound, so in practice only the status list filters; a
     * null or empty statuses array adds no status condition and returns sessions of every status.
     */
    @Override
    public List<PROSessionListEntry> getSessionsWithStatus(PROTicket ticket, PROUser user, PROProject model, Integer... statuses) {
        return getSessions(ticket, user, model, StatusOperator.IN, new Date(0), statuses);
    }

    /**
     * Keeps rows in result order and skips each row whose authorization column fails
     * AuthenticationHelper.hasAccess for the ticket, so the list can be shorter than the row
     * count; a null authorization column is checked as an empty string.
     */
    private List<PROSessionListEntry> getPROSessionListEntry(Query query, PROTicket ticket) {
        List<Object[]> rawResult = query.getResultList();
        List<PROSessionListEntry> result = new LinkedList<>();
        for(Object[] objects : rawResult) {
            String authorization = Fields.AUTHORIZATION.getStringOrEmpty(objects);
            if(!AuthenticationHelper.hasAccess(4, authorization, ticket)) {
                continue;
            }

            result.add(createSessionListEntry(objects));
        }
        return result;
    }

    /**
     * Each optional filter appends its SQL text and later binds its parameter under the same flag,
     * so the two blocks must stay in step or a named parameter is left unbound or undefined.
     */
    private List<PROSessionListEntry> getSessions(PROTicket ticket, PROUser user, PROProject model, StatusOperator statusOperator, Date dateFrom, Integer... statuses) {
        // A null user yields an empty list before any query is built.
        if ( user == null ) {
            return Collections.emptyList();
        }
        boolean isStatusesSpecified = isStatusesSpecified(statuses);
        // A wildcard user, as PROAuthenticationUser decides, adds no owner filter, so sessions of
        // all users are returned.
        boolean userSpecified = isUserSpecified(user);
        // Name and version are checked independently; a model with a name but an empty version
        // matches every version of that name, and a null model adds neither filter.
        boolean projectNameSpecified = model != null && StringUtils.isNotEmpty(model.name);
        boolean projectVersionSpecified = model != null && StringUtils.isNotEmpty(model.version);

        StringBuilder queryString = getBaseQuery();


        // The bound is passed as timestamp text formatted in the default time zone, not as a Date,
        // and the database compares it with date_created.
        String dateCreated = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(dateFrom);
        queryString.append(" WHERE s.date_created >= :dateCreated ");

        // Status values go into the SQL text rather than being bound; e.g. statuses {2, 5} with IN
        // give ", 2, 5", then "2, 5", then " AND s.status IN (2, 5)". A null element throws
        // NullPointerException on unboxing.
        if(isStatusesSpecified){
            queryString.append(" AND s.status ").append(statusOperator.getField());
            String statusList = "";
            for(int status: statuses) {
                statusList += ", " + status;
            }
            if(statusList.startsWith(", ")) {
               statusList = statusList.substring(2);
            }
            queryString.append(" (" + statusList + ")");
        }

        if (userSpecified) {
            queryString.append(" AND s.user_enc = :user_enc");
        }
        if (projectNameSpecified) {
            // Both sides are lowercased, so model name and version match case-insensitively.
            queryString.append(" AND lower(s.model) = lower(:model) ");
        }
        if (projectVersionSpecified) {
            queryString.append(" AND lower(s.model_version) = lower(:model_version) ");
        }
        // Appended last so the deleted checks follow every other condition joined by AND.
        queryString.append(getDeletedWhereClause());

        Query query = em.createNativeQuery(queryString.toString());
        query.setParameter("dateCreated", dateCreated);
        if (userSpecified) {
            query.setParameter("user_enc", user.entity);
        }
        if (projectNameSpecified) {
            query.setParameter("model", model.name);
        }
        if (projectVersionSpecified) {
            query.setParameter("model_version", model.version);
        }

        return getPROSessionListEntry(query, ticket);
    }

    /**
     * Selects every Fields column, aliased by its constant name; all joins are left joins, so a
     * session row is produced even when a joined row is absent, with that row's columns null.
     */
    private StringBuilder getBaseQuery() {
        StringBuilder queryString = new StringBuilder("select " + Fields.getFields() + " FROM session_requests s");
        queryString.append(" left join session_request_info i on i.id = s.id");
        queryString.append(" left join authentication_users u on u.user_enc = s.user_enc");
        queryString.append(" left join authentication_environments e on e.id = u.env");
        queryString.append(" left join publishing_models p on p.name = s.model and p.version = s.model_version");
        queryString.append(" left join publishing_ixvovex a on a.id = p.ixvovex_version_id");
        queryString.append(" left join project_category c on c.id = p.category_id");
        return queryString;
    }

    /**
     * A missing left-join row has a NULL deleted column and NULL = 0 is not true in SQL, so these
     * conditions also drop sessions with no matching user, environment, model or ixvovex row;
     * category is not checked, so sessions without one still pass.
     */
    private StringBuilder getDeletedWhereClause() {
        StringBuilder queryString = new StringBuilder(" and u.deleted = 0");
        queryString.append(" and e.deleted = 0");
        queryString.append(" and p.deleted = 0");
        queryString.append(" and a.deleted = 0");
        return queryString;
    }

    /**
     * Null or empty ids give an empty list; a lone "*" selects every session that survives the
     * deleted clause; other ids match case-insensitively, e.g. {"ABC"} binds "abc" against
     * lower(s.id). Rows are ordered by creation time and then filtered by ticket access.
     */
    @Override
    public List<PROSessionListEntry> getAllById(PROTicket ticket, String[] ids) {
        StringBuilder whereClause = new StringBuilder(" WHERE ");
        if (ArrayUtils.isEmpty(ids)) {
            return new ArrayList<>();
        }
        boolean idsSpecified = areSpecified(ids);
        if (idsSpecified) {
            whereClause.append("lower(s.id) in (:ids)");
        } else {
            // "1=1" keeps the WHERE valid so the deleted clause, which starts with "and", can
            // follow it.
            whereClause.append("1=1");
        }
        whereClause.append(getDeletedWhereClause());
        StringBuilder queryString = getBaseQuery();
        queryString.append(whereClause);
        queryString.append(" ORDER BY s.date_created");


        Query query = em.createNativeQuery(queryString.toString());
        if (idsSpecified) {
            query.setParameter("ids", lowerCased(Arrays.asList(ids)));
        }
        return getPROSessionListEntry(query, ticket);
    }

    /**
     * Locale.ROOT keeps lowercasing independent of the default locale, so the same id lowercases
     * alike on every machine; a null id stays null.
     */
    private static List<String> lowerCased(Collection<String> ids) {
        List<String> result = new ArrayList<>(ids.size());
        for (String id : ids) {
            result.add(StringUtils.lowerCase(id, Locale.ROOT));
        }
        return result;
    }

    // A single "*" stands for all sessions
    private boolean areSpecified(String[] ids) {
        // Only an array of exactly one "*" counts as unspecified; {"*", "x"} is treated as two
        // literal ids.
        return ids.length != 1 || !"*".equals(ids[0]);
    }
    private boolean isUserSpecified(PROUser user){
        return !PROAuthenticationUser.isWildcardUser(user);
    }

    private boolean isStatusesSpecified(Integer... statuses){
        // Null and zero-length arrays both mean no status filter.
        return statuses != null && statuses.length != 0;
    }

    /**
     * createTime keeps the raw submit_time text while queueTime and runTime are derived from it
     * and the status; a null status column becomes 0.
     */
    private PROSessionListEntry createSessionListEntry(Object[] objects) {
        PROSessionListEntry entry = new PROSessionListEntry();

        entry.createTime =  Fields.SUBMIT_TIME.getStringOrEmpty(objects);
        entry.queueTime = getQueueTime(objects);
        entry.runTime = getRunTime(objects);
        entry.status = Fields.STATUS.getIntOrZero(objects);
        entry.licenseProfile = Fields.LICENSE_NAME.getStringOrEmpty(objects);
        entry.session = createSession(objects);
        entry.owner = createOwner(objects);
        entry.project = createProjectEntry(objects);
        entry.requestInfo = createRequestInfo(objects);

        return entry;
    }

    /**
     * Delegates to PROSessionRequestHelper with the status, stored run time and start time;
     * getDate throws when start_time is null or empty, which aborts the whole listing rather than
     * skipping the row.
     */
    private int getRunTime(Object[] objects){
        int status = Fields.STATUS.getIntOrZero(objects);
        int runTime = Fields.RUN_TIME.getIntOrZero(objects);
        Date startTime = Fields.START_TIME.getDate(objects);
        return PROSessionRequestHelper.getRunTime(status, runTime, startTime);
    }

    /**
     * Same pattern for queue time, using submit_time, which must be present and parseable.
     */
    private int getQueueTime(Object[] objects){
        int status = Fields.STATUS.getIntOrZero(objects);
        int queueTime = Fields.QUEUE_TIME.getIntOrZero(objects);
        Date submitTime = Fields.SUBMIT_TIME.getDate(objects);
        return PROSessionRequestHelper.getQueueTime(status, queueTime, submitTime);
    }

    private PROSession createSession(Object[] objects) {
        PROSession session = new PROSession();
        session.sessionID = Fields.SESSION_ID.getStringOrEmpty(objects);
        session.clientQueueID= Fields.CLIENT_QUEUE.getStringOrEmpty(objects);
        session.workerQueueID= Fields.WORKER_QUEUE.getStringOrEmpty(objects);
        return session;
    }

    /**
     * Owner fields come from the session's user_enc and the joined user and environment rows;
     * absent values become 0 or "".
     */
    private PROUser createOwner(Object[] objects) {
        PROUser user = new PROUser();
        user.entity = Fields.USER_ENC.getIntOrZero(objects);
        user.environment = Fields.ENV.getStringOrEmpty(objects);
        user.username = Fields.LOGIN.getStringOrEmpty(objects);
        return user;
    }

    /**
     * A project flagged deleted (p.deleted = 1) is rebuilt from the session's own model and
     * version columns with existing = 0; otherwise all details come from the joined model, ixvovex
     * and category rows and existing is 1.
     */
    private PROProjectEntry createProjectEntry(Object[] objects) {
        PROProjectEntry entry = new PROProjectEntry();
        int projectDeleted = Fields.PROJECT_DELETED.getIntOrZero(objects);
        if(projectDeleted == 1) {
            entry.project = createPROProject(objects);
            entry.existing = 0;
            return entry;
        }
        entry.project.name = Fields.PROJECT_NAME.getStringOrEmpty(objects);
        entry.project.version = Fields.PROJECT_VERSION.getStringOrEmpty(objects);
        // serviceName and storedID are both taken from p.stored_id.
        entry.project.serviceName = Fields.PROJECT_STORED_ID.getStringOrEmpty(objects);
        entry.description = Fields.PROJECT_DESCRIPTION.getStringOrEmpty(objects);
        entry.ixvovex = createPROIxvovexEntry(objects);
        entry.storedID = Fields.PROJECT_STORED_ID.getStringOrEmpty(objects);
        // Attributes and authorization are decoded from their stored text; an absent column is
        // decoded from "".
        entry.attributes = KeyValuePairList.decode(Fields.PROJECT_ATTRIBUTES.getStringOrEmpty(objects));
        entry.existing = 1;
        entry.authorization = EntityAuthorizationList.createPROEntityAuthorizationList(Fields.PROJECT_AUTHORIZATION.getStringOrEmpty(objects));
        entry.category.id = Fields.CATEGORY_ID.getStringOrEmpty(objects);
        entry.category.value = Fields.CATEGORY_VALUE.getStringOrEmpty(objects);

        return entry;
    }

    private PROProject createPROProject(Object[] objects) {
        PROProject proProject = new PROProject();
        proProject.name = Fields.MODEL.getStringOrEmpty((objects));
        proProject.version = Fields.MODEL_VERSION.getStringOrEmpty((objects));
        return proProject;
    }

    private PROIxvovexEntry createPROIxvovexEntry(Object[] objects) {
        PROIxvovexEntry entry = new PROIxvovexEntry();
        entry.ixvovex.name = Fields.IXVOVEX_NAME.getStringOrEmpty(objects);
        entry.ixvovex.serviceName = Fields.IXVOVEX_SERVICE_NAME.getStringOrEmpty(objects);
        entry.architecture = Fields.IXVOVEX_ARCHITECTURE.getStringOrEmpty(objects);
        entry.description = Fields.IXVOVEX_DESCRIPTION.getStringOrEmpty(objects);
        entry.clientStoredID = Fields.IXVOVEX_CLIENT_STORED_ID.getStringOrEmpty(objects);
        entry.authorization = EntityAuthorizationList.createPROEntityAuthorizationList(Fields.IXVOVEX_AUTHORIZATION.getStringOrEmpty(objects));
        entry.storedID = Fields.IXVOVEX_STORED_ID.getStringOrEmpty(objects);
        entry.datePublish = Fields.IXVOVEX_DATE_PUBLISH.getStringOrEmpty(objects);
        return entry;
    }

    /**
     * Columns come from the left-joined session_request_info row, so a session without one gets
     * empty strings and zeros.
     */
    private PRORequestInfo createRequestInfo(Object[] objects) {
        PRORequestInfo proRequestInfo = new PRORequestInfo();
        proRequestInfo.clientReference = Fields.CLIENT_REFERENCE.getStringOrEmpty(objects);
        proRequestInfo.description = Fields.INFO_DESCRIPTION.getStringOrEmpty(objects);
        proRequestInfo.procedure = Fields.PROCEDURE_NAME.getStringOrEmpty(objects);
        proRequestInfo.timeOut = Fields.TIMEOUT.getIntOrZero(objects);
        proRequestInfo.inputDataVersion = Fields.INPUT_DATA_VERSION.getStringOrEmpty(objects);
        proRequestInfo.outputDataVersion = Fields.OUTPUT_DATA_VERSION.getStringOrEmpty(objects);
        proRequestInfo.logFileVersion = Fields.LOG_FILE_VERSON.getStringOrEmpty(objects);
        proRequestInfo.errorMessage = Fields.ERROR_MESSAGE.getStringOrEmpty(objects);
        proRequestInfo.errorCode = Fields.ERROR_CODE.getIntOrZero(objects);
        proRequestInfo.status = Fields.INFO_STATUS.getIntOrZero(objects);

        return proRequestInfo;
    }

    /**
     * Each constant's ordinal is its column index in a result row, because getFields lists the
     * columns in values() order; adding or moving a constant shifts the later indexes consistently
     * in the SELECT list and in every reader.
     */
    private enum Fields {
        AUTHORIZATION("s.authorization_enc"),
        DATE_CREATED("s.date_created"),
        START_TIME("s.start_time"),
        SUBMIT_TIME("s.submit_time"),
        QUEUE_TIME("s.queue_time"),
        RUN_TIME("s.run_time"),
        STATUS("s.status"),
        SESSION_ID("s.id"),
        CLIENT_QUEUE("s.client_queue"),
        WORKER_QUEUE("s.worker_queue"),
        USER_ENC("s.user_enc"),
        LICENSE_NAME("s.license_name"),
        ENV("e.environment"),
        LOGIN("u.login"),
        CLIENT_REFERENCE("i.client_reference"),
        INFO_DESCRIPTION("i.description"),
        PROCEDURE_NAME("i.procedure_name"),
        TIMEOUT("i.timeOut"),
        INPUT_DATA_VERSION("i.input_data_version"),
        OUTPUT_DATA_VERSION("i.output_data_version"),
        LOG_FILE_VERSON("i.log_file_version"),
        ERROR_MESSAGE("i.error_message"),
        ERROR_CODE("i.error_code"),
        INFO_STATUS("i.status"),
        MODEL("s.model"),
        MODEL_VERSION("model_version"),
        PROJECT_DELETED("p.deleted"),
        PROJECT_NAME("p.name"),
        PROJECT_VERSION("p.version"),
        PROJECT_STORED_ID("p.stored_id"),
        PROJECT_DESCRIPTION("p.description"),
        PROJECT_ATTRIBUTES("p.attributes"),
        PROJECT_AUTHORIZATION("p.authorization_enc"),

        IXVOVEX_NAME("a.name"),
        IXVOVEX_SERVICE_NAME("a.service_name"),
        IXVOVEX_ARCHITECTURE("a.architecture"),
        IXVOVEX_DESCRIPTION("a.description"),
        IXVOVEX_CLIENT_STORED_ID("a.client_stored_id"),
        IXVOVEX_AUTHORIZATION("a.authorization_enc"),
        IXVOVEX_STORED_ID("a.stored_id"),
        IXVOVEX_DATE_PUBLISH("a.date_publish"),

        CATEGORY_ID("c.id"),
        CATEGORY_VALUE("c.value")





;
        /**
         * SQL column expression, qualified by a table alias from getBaseQuery.
         */
        private final String fieldName;

        Fields(String field) {
            this.fieldName = field;
        }

        /**
         * e.g. AUTHORIZATION contributes "s.authorization_enc as AUTHORIZATION"; the pieces are
         * joined with ", " in ordinal order.
         */
        static String getFields() {
            Collection<String> fields = Collections2.transform(Arrays.asList(values()), new Function<Fields, String>() {
                @Override
                public String apply(Fields from) {
                    return from.fieldName + " as " + from.name();
                }
            });
            return StringUtils.join(fields, ", ");
        }

        String getStringOrEmpty(Object[] objects) {
            Object obj = objects[this.ordinal()];
            // Null becomes ""; any other value is rendered by its toString.
            return obj == null ? "" : obj.toString();
        }

        /**
         * Parses the value's text, so a non-integer text such as a decimal throws
         * NumberFormatException; null becomes 0.
         */
        int getIntOrZero(Object[] objects) {
            Object obj = objects[this.ordinal()];
            return obj == null ? 0 : Integer.parseInt(obj.toString());
        }

        long getLongOrZero(Object[] objects) {
            Object obj = objects[this.ordinal()];
            return obj == null ? 0 : Long.parseLong(obj.toString());
        }

        /**
         * Unlike the other readers, a null or empty value throws instead of defaulting.
         * DateFormat.parse(String) reads from the start of the text, so trailing text after the
         * seconds is ignored; a ParseException is rethrown unchecked.
         */
        Date getDate(Object[] objects) {
            try {
                Object obj = objects[this.ordinal()];
                if(obj == null || obj.toString().isEmpty()) {
                    throw new RuntimeException("Date field missing. This indicates a possible database corruption");
                }
                return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(obj.toString());
            } catch (ParseException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Supplies the SQL operator text placed between s.status and the parenthesized status list in
     * getSessions.
     */
    private enum StatusOperator {
        DIFFERENT ("<>"),
        EQUALS ("="),
        IN("IN"),
        NOT_IN("NOT IN");

        private final String fieldName;

        StatusOperator(String field) {
            this.fieldName = field;
        }

        String getField(){
            return fieldName;
        }
    }
}
