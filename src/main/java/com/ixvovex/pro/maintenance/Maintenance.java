/*
 * Contract for one maintenance step that MaintenanceService runs for each account.
 */
package com.ixvovex.pro.maintenance;

public interface Maintenance {
    void performMaintenance() throws Exception;
}
