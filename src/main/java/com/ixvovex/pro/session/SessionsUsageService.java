/*
 * Serves paged session-usage reports built from a native SQL query that joins accounts, session
 * runs and their metrics. Retrieve runs the query from row 0 and returns up to one batch of rows.
 * When more rows remain, it stores the date range and the next row offset in an in-memory map
 * under a fresh token. ContinueRetrieve takes that token, re-runs the same query, resumes at the
 * stored offset and may issue a further token. Each database attempt is retried up to three times,
 * with growing sleeps between attempts.
 */
package com.ixvovex.pro.session;

import com.ixvovex.pro.LifecycleBeanWithMessageSupport;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.session.SessionUsage;
import com.ixvovex.pro.armi.session.SessionUsageResult;
import com.ixvovex.pro.common.TokenGenerator;
import com.ixvovex.pro.common.context.ExecutionContextManager;
import com.ixvovex.pro.data.entities.AccountCapabilities;

import jakarta.inject.Inject;
import jakarta.persistence.EntityManager;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.hibernate.CacheMode;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component("sessionsUsageService")
public class SessionsUsageService extends LifecycleBeanWithMessageSupport implements ISessionsUsageService {

    /**
     * Upper bound on batches per retrieval: once rows fetched divided by batch size exceeds 58, no
     * further token is issued.
     */
    private static final long MAX_NUMBER_CONTINUATION_QUERIES = 58;

    /**
     * Base rows per batch; each account's batch multiplier scales it, e.g. a multiplier of 2 gives
     * 2048 rows.
     */
    private static final long ROWS_PER_FETCH = 1024;

    /**
     * Holds what a continuation call needs to resume: the same begin and end seconds and the
     * number of rows already returned.
     */
    private static class QueryContinuationState {

        public QueryContinuationState(long beginDate, long endDate, Integer rowNumber) {
            BeginDate = beginDate;
            EndDate = endDate;
            RowNumber = rowNumber;
        }

        public final long BeginDate;
        public final long EndDate;
        public final Integer RowNumber;
    }

    /**
     * Shared by all callers and keyed by continuation token; each entry is removed when its token
     * is used.
     */
    private Map<String, QueryContinuationState> pendingQueries = new ConcurrentHashMap<>();

    @Inject
    protected EntityManager em;
    public static final String dateFormat = "yyyy-MM-dd HH:mm:ss";

    /**
     * Builds the SQL text. A begin or end value of 0 or less leaves that bound out, so passing 0
     * for both queries all dates.
     */
    private static String formatQuery(Long accountId, long beginDate, long endDate, boolean isAggregated) {
        SimpleDateFormat sdf = new SimpleDateFormat(dateFormat);
        String beginDateString = null;
        if (beginDate > 0) {
            // Inputs are epoch seconds, so they are multiplied by 1000 to get the milliseconds
            // Date expects.
            beginDateString = sdf.format(new Date(beginDate * 1000));
        }
        String endDateString = null;
        if (endDate > 0) {
            endDateString = sdf.format(new Date(endDate * 1000));
        }

        StringBuilder sb = new StringBuilder();
        sb.append("SELECT r.id, r.session_type, a.name as accountname, r.env, r.username, r.app, r.app_version, r.created_at, SUM(m.duration) as duration, MAX(m.peak_memory) as peak_memory");
        sb.append(" FROM co_tool.account a, co_tool.session_run r, co_tool.session_run_metrics m");
        sb.append(" WHERE m.session_run_id = r.id AND a.id = r.account_id");
        // Accounts that may aggregate metrics get no account filter and see runs from every
        // account.
        if (!isAggregated) {
            sb.append(" AND a.id = ");
            sb.append(accountId);
        }
        if (beginDateString != null) {
            sb.append(" AND r.created_at >= '");
            sb.append(beginDateString);
            sb.append("'");
        }
        if (endDateString != null) {
            sb.append(" AND r.created_at < '");
            sb.append(endDateString);
            sb.append("'");
        }
        // Grouping per run makes duration the sum and peak_memory the maximum over all metric rows
        // of that run.
        sb.append(" GROUP BY r.id, a.name, r.created_at, r.session_type, r.env, r.username, r.app, r.app_version");
        // The fixed ascending order keeps row offsets consistent between the first call and each
        // continuation, which re-runs the query.
        sb.append(" ORDER BY r.created_at ASC");
        return sb.toString();
    }

    /**
     * Reads the current row by column position, so the indexes must match the SELECT list order in
     * formatQuery.
     */
    private static final SessionUsage fetchSessionUsage(ScrollableResults results) {
        Object[] row = (Object[]) results.get();
        SessionUsage su = new SessionUsage();
        su.sessionId = (String) row[0];
        su.sessionType = (String) row[1];
        su.accountName = (String) row[2];
        su.environment = (String) row[3];
        su.username = (String) row[4];
        su.appName = (String) row[5];
        su.appVersion = (String) row[6];
        Timestamp ts = (Timestamp) row[7];
        // Converts the Timestamp's milliseconds to epoch seconds, the same unit the date filters
        // use.
        su.startedAt = ts.getTime() / 1000;
        BigDecimal bd = (BigDecimal) row[8];
        // SUM comes back as a BigDecimal; longValue drops any fractional part.
        su.duration = bd.longValue();
        // MAX of a bigint column comes back as a Long.
        su.peakMemory = (Long) row[9];
        return su;
    }

    /**
     * Positions the cursor at the stored offset, then reads rows until the result set ends or
     * batchSize rows are read. It issues a continuation token only if the batch filled and rows
     * remain.
     */
    private SessionUsageResult fetchResultsBatch(ScrollableResults results, int batchMultiplier, QueryContinuationState queryState) {
        SessionUsageResult sessionUsageResult = new SessionUsageResult();
        logger.info("fetchResults: batchMultiplier={}, rowNumber={}", batchMultiplier, queryState.RowNumber);

        int count = 0;
        final long batchSize = ROWS_PER_FETCH * batchMultiplier;

        results.setRowNumber(queryState.RowNumber);
        while (results.next()) {
            SessionUsage su = fetchSessionUsage(results);
            sessionUsageResult.sessionUsage.add(su);

            ++count;
            if (count >= batchSize) {
                break;
            }
        }
        logger.info("fetchResults after fetching: batchSize={}, count={}", batchSize, count);

        // A short batch, or a full batch that ends exactly on the last row, means nothing is left,
        // so no token is set.
        if (count < batchSize || results.isLast()) {
            logger.info("fetchResults is last");
        } else {
            // Offset for the next call, e.g. 1024 already returned plus 1024 now gives 2048.
            int totalNumberRowsFetched = queryState.RowNumber + count;
            // When the cap is exceeded, the rows read so far are returned without a token, so the
            // caller sees the end of the data.
            if (!QueryContinuationIsAcceptable(totalNumberRowsFetched, batchSize)) {
                return sessionUsageResult;
            }

            sessionUsageResult.continuationToken = TokenGenerator.nextToken();
            logger.info("fetchResults not last: token={}", sessionUsageResult.continuationToken);

            pendingQueries.put(sessionUsageResult.continuationToken, new QueryContinuationState(queryState.BeginDate, queryState.EndDate, totalNumberRowsFetched));
        }

        return sessionUsageResult;
    }

    /**
     * Example: with batchSize 1024, 59392 rows gives 58.0, which is allowed, while 60416 gives
     * 59.0, which exceeds 58 and is refused.
     */
    private boolean QueryContinuationIsAcceptable(int totalNumberRowsFetched, long batchSize) {
        // caps the number of continuation queries issued for a single retrieval
        final double numberOfIssuedQueries = ((double) totalNumberRowsFetched / batchSize);
        if (numberOfIssuedQueries > SessionsUsageService.MAX_NUMBER_CONTINUATION_QUERIES) {
            logger.warn("QueryContinuation is not acceptable: totalNumberRowsFetched={}, max={}", totalNumberRowsFetched, batchSize * SessionsUsageService.MAX_NUMBER_CONTINUATION_QUERIES);
            return false;
        }
        return true;
    }

    @Override
    @Transactional
    @SuppressWarnings("JpaQlInspection")
    public SessionUsageResult Retrieve(final PROTicket ticket, long beginDate, long endDate) {
        // A new retrieval always starts at row offset 0.
        return ReliablyGetQueryResults(ticket, new QueryContinuationState(beginDate, endDate, 0));
    }

    /**
     * Account capabilities and account id come from the current execution context, so they apply
     * to the caller of each call, including continuations.
     */
    private SessionUsageResult ReliablyGetQueryResults(final PROTicket ticket, QueryContinuationState contState) {
        final AccountCapabilities accountCapabilities = ExecutionContextManager.getContext().getAccountCapabilities();
        final Long clientAccountId = ExecutionContextManager.getContext().getAccountId();
        final int batchMultiplier = accountCapabilities.getSessionUsageQueryBatchMultiplier();
        logger.info("Starting new Retrieve: AccountCapabilities: aggregate={}, batchMultiplier={}", accountCapabilities.canAggregateMetrics(), batchMultiplier);

        String theQuery = formatQuery(clientAccountId, contState.BeginDate, contState.EndDate, accountCapabilities.canAggregateMetrics());
        logger.info("theQuery='{}'", theQuery);

        final int nbrOfAttempts = 3;
        SessionUsageResult result;

        // After each failure it sleeps 3000, then 9000, then 27000 ms; the last sleep happens even
        // though no attempt follows.
        int sleepTime = 3000;
        for (int i = 0; i < nbrOfAttempts; ++i) {
            ScrollableResults scrollableResults = null;
            try {
                final Session session = em.unwrap(Session.class);
                scrollableResults = session.createNativeQuery(theQuery)
                        .setCacheMode(CacheMode.IGNORE)
                        .scroll(ScrollMode.SCROLL_INSENSITIVE);
                result = fetchResultsBatch(scrollableResults, batchMultiplier, contState);

                // Clearing the EntityManager after a successful batch releases anything the
                // persistence context holds from this query.
                em.flush();
                em.clear();
                logger.info("ReliablyGetQueryResults success after failed {} times", i);
                return result;
            } catch (Exception e) {
                logger.warn("ReliablyGetQueryResults has failed {} times", i + 1, e);
                try {
                    Thread.sleep(sleepTime);
                } catch (Exception ex) {
                }
                sleepTime *= 3;
            } finally {
                // Runs on success and on failure, so each attempt's cursor is closed before the
                // next attempt or the return.
                if (scrollableResults != null) {
                    scrollableResults.close();
                }
            }
        }

        // Reached only when all three attempts threw.
        throw new RuntimeException("session usage query failed after " + nbrOfAttempts + " attempts");
    }

    @Override
    @Transactional
    public SessionUsageResult ContinueRetrieve(final PROTicket ticket, String continuationToken) {
        logger.info("ContinueRetrieve  continuationToken='{}'", continuationToken);

        QueryContinuationState continuationState = pendingQueries.get(continuationToken);
        // An unknown or already-used token ends the call with an exception.
        if (continuationState == null) { // this is a serious error and should never happen
            logger.error("Serious error: continuation token {} not found", continuationToken);
            throw new RuntimeException("continuation token not found");
        }
        // Removing the entry makes each token usable once; the retrieval carries on only through
        // any new token in the result.
        pendingQueries.remove(continuationToken);
        ExecutionContextManager.getContext().getAccountCapabilities();
        SessionUsageResult result = ReliablyGetQueryResults(ticket, continuationState);

        logger.info("ContinueRetrieve DONE continuationToken='{}'", continuationToken);

        return result;
    }

    public int getPhase() {
        return 3;
    }
}
