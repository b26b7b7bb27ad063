package com.ixvovex.pro.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ixvovex.pro.ServerTestBase;
import com.ixvovex.pro.data.i18n.MessageSupport.Message;
import com.ixvovex.pro.exceptions.DaoException;

import jakarta.persistence.EntityManager;

import org.junit.jupiter.api.function.Executable;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.support.TransactionTemplate;

/**
 * Runs DAO work in transactions of the server's own transaction manager.
 */
abstract class DataTestBase extends ServerTestBase {

	/**
	 * Like Runnable, but may throw the checked exceptions DAO calls declare.
	 */
	interface Work {
		void run() throws Exception;
	}

	/** Runs the work in a transaction that is rolled back at the end. */
	static void rolledBack(Work work) {
		inTransaction(work, true);
	}

	static void committed(Work work) {
		inTransaction(work, false);
	}

	private static void inTransaction(Work work, boolean rollback) {
		new TransactionTemplate(bean(PlatformTransactionManager.class)).executeWithoutResult(status -> {
			try {
				work.run();
			} catch (Exception e) {
				// Wrapped as unchecked, so the template rolls the transaction back. Refusals
				// caught by assertRefused never reach here.
				throw new IllegalStateException(e);
			}
			if (rollback) {
				// Reached only when the work ended normally. Rollback is then requested instead of
				// the commit.
				status.setRollbackOnly();
			}
		});
	}

	/** Native SQL in the account's schema, with ? parameters. */
	static void sql(String statement, Object... values) {
		var query = bean(EntityManager.class).createNativeQuery(statement);
		for (int i = 0; i < values.length; i++) {
			// JPA positional parameters count from 1.
			query.setParameter(i + 1, values[i]);
		}
		query.executeUpdate();
	}

	protected static void assertRefused(Message message, Executable call) {
		// Only the error code is compared, never the message.
		assertEquals(message.getCode(), assertThrows(DaoException.class, call).getErrorCode());
	}
}
