/*
 * Schedules a customer database migration to a network, and cancels a scheduled migration.
 */
package com.ixvovex.pro.customerdb;

import com.ixvovex.pro.armi.customerdb.MigrationStatus;

public interface CustomerDbMigrationService
{
    MigrationStatus migrateDatabaseToTestNetwork(String networkId, long scheduledTime);

    void cancelDatabaseMigration(String migrationId);
}
