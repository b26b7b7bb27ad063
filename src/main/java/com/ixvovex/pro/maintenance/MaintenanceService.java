/*
 * Runs every injected Maintenance bean for one account in answer to a start request, and reports
 * the outcome as a callback. The account's execution context is looked up first. The maintenances
 * then run in list order inside that context through the ServiceMethodExecutor. The callback
 * always carries the request's account id and run key. Its state is FINISHED unless the lookup
 * throws or the executor throws UserException, in which case it is ERROR.
 */
package com.ixvovex.pro.maintenance;

import com.ixvovex.armi.UserException;
import com.ixvovex.pro.common.InjectLogger;
import com.ixvovex.pro.common.ServiceMethodExecutor;
import com.ixvovex.pro.common.context.ExecutionContext;
import com.ixvovex.pro.common.context.ExecutionContextService;
import com.ixvovex.pro.data.entities.MaintenanceJobStates;
import com.ixvovex.pro.job.runner.entities.MaintenanceJobCallback;
import com.ixvovex.pro.job.runner.entities.StartMaintenanceJobRequest;

import jakarta.inject.Inject;

import java.util.List;

import org.slf4j.Logger;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each injection point its own instance.
 */
@Component
@Scope("prototype")
public class MaintenanceService {
    @InjectLogger
    private Logger logger;

    @Inject
    private ExecutionContextService executionContextService;

    @Inject
    private List<Maintenance> maintenances;

    @Inject
    private ServiceMethodExecutor executor;

    public MaintenanceJobCallback handleStartMaintenanceJobRequest(final StartMaintenanceJobRequest request) {
        this.logger.debug("Got {}", request);

        // The state starts as FINISHED and is only ever downgraded; a null context returned
        // without an exception skips all maintenance yet still reports FINISHED.
        MaintenanceJobStates jobState = MaintenanceJobStates.FINISHED;

        ExecutionContext exeCtx = null;
        try {
            exeCtx = this.executionContextService.getExecutionContextByAccount(request.getAccountId());
        }
        catch (final Exception ex) {
            this.logger.error("Error getting execution context for account with id '" + request.getAccountId() + "'", ex);
            jobState = MaintenanceJobStates.ERROR;
        }

        if (exeCtx != null) {
            try {
                this.executor.execute(exeCtx, () -> {
                    // A failing step is rethrown as IllegalStateException, so forEach stops there
                    // and the later maintenances do not run.
                    this.maintenances.forEach(this::performMaintenance);
                });
            }
            catch (final UserException uex) {
                jobState = MaintenanceJobStates.ERROR;
            }
        }

        this.logger.debug("Completed {} with state {}", request, jobState);
        return new MaintenanceJobCallback(request.getAccountId(), request.getRunKey(), jobState);
    }

    private void performMaintenance(Maintenance m) {
        // Logs the name of the runtime class's direct superclass, not the name of the class
        // itself.
        String service = m.getClass().getSuperclass().getName();
        try {
            this.logger.debug("Performing maintenance at {}", service);
            m.performMaintenance();
            this.logger.debug("Performed maintenance at {} successfully", service);
        }
        catch (Exception ex) {
            throw new IllegalStateException("Could not perform maintenance at "+service, ex);
        }
    }
}
