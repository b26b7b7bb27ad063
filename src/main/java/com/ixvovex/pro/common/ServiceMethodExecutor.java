package com.ixvovex.pro.common;

import com.ixvovex.armi.UserException;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.authentication.AuthenticationService;
import com.ixvovex.pro.authentication.IAuthenticationService;
import com.ixvovex.pro.common.IxvovexDefs.APIKeyScope;
import com.ixvovex.pro.common.context.ExecutionContext;
import com.ixvovex.pro.common.context.ExecutionContextManager;
import com.ixvovex.pro.common.context.ExecutionContextService;
import com.ixvovex.pro.data.i18n.IMessageSupport;
import com.ixvovex.pro.data.i18n.MessageSupport;
import com.ixvovex.pro.exceptions.AccountDisabledException;
import com.ixvovex.pro.exceptions.AuthorizationException;
import com.ixvovex.pro.exceptions.ExpectedRuntimeException;
import com.ixvovex.pro.exceptions.ExpectedUserException;
import com.ixvovex.pro.exceptions.ServiceException;

import jakarta.inject.Inject;

import org.jetbrains.annotations.NotNull;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Wraps every service call with context start and end, account, API key and ticket checks, and
 * maps exceptions to UserException.
 */
@Component
public class ServiceMethodExecutor
{

  @Inject
  private ITicketSupport ticketSupport;

  @Inject
  private ExecutionContextService executionContextService;
  
  @InjectLogger
  private Logger logger;
  
  @Inject
  private IMessageSupport messageSource;

  @Inject
  private IAuthenticationService authenticationService;

  
  public interface ServiceResultMethod<T> {
    T service() throws Exception;
  }
  
  public interface ServiceMethod {
    void service() throws Exception;
  }

  /**
   * This execute method should only be called by services that use the DNS Name as a parameter.
   * It will not perform any ticket validity check.
   *
   * @param dnsName of the account
   * @param serviceMethod the service
   * @param <T> the return type of the service
   * @return the result of the service
   * @throws UserException for user errors
   */
  public <T> T execute(String dnsName, ServiceResultMethod<T> serviceMethod) throws UserException {
    logger.debug("execute for DNS: " + dnsName);
    ExecutionContext executionContext = executionContextService.getExecutionContextByDnsName(dnsName);
    // No ticket is passed, so API key and ticket checks are skipped and the master ticket is
    // filled in if none is set.
    return execute(executionContext, null, serviceMethod, false, null);
  }

  public <T> T execute(PROTicket ticket, ServiceResultMethod<T> serviceMethod) throws UserException {
    ExecutionContext executionContext = getExecutionContext(ticket);
    return execute(executionContext, ticket, serviceMethod, true, null);
  }

  /**
   * Runs the account and API key steps but skips the ticket validity check.
   */
  public <T> T executeWithoutTicketCheck(PROTicket ticket, ServiceResultMethod<T> serviceMethod) throws UserException {
    ExecutionContext executionContext = getExecutionContext(ticket);
    return execute(executionContext, ticket, serviceMethod, false, null);
  }

  /**
   * Any UserException, including context setup failures and authorization denials, is swallowed,
   * so callers get no signal of failure.
   */
  public void executeSilentWithAPIKeySupport(PROTicket ticket, ServiceMethod serviceMethod, APIKeyScope authorizationScope)
  {
    try {
      ExecutionContext executionContext = getContext(ticket);
      execute(executionContext, ticket, serviceMethod, true, authorizationScope);
    } catch (UserException ignored) {}
  }

  public void executeAsRootAdminWithAPIKeySupport(PROTicket ticket, ServiceMethod serviceMethod, APIKeyScope authorizationScope) throws UserException {
    ExecutionContext executionContext = getContext(ticket);
    // The root admin check runs after getContext, so the API key based ticket is filled before its
    // role is inspected.
    checkRootAdminTicket(ticket);
    execute(executionContext, ticket, serviceMethod, true, authorizationScope);
  }

  public <T> T executeAsRootAdminWithAPIKeySupport(PROTicket ticket, ServiceResultMethod<T> serviceMethod, APIKeyScope authorizationScope) throws UserException {
    ExecutionContext executionContext = getContext(ticket);
    checkRootAdminTicket(ticket);
    return execute(executionContext, ticket, serviceMethod, true, authorizationScope);
  }

  public void executeWithAPIKeySupport(PROTicket ticket, ServiceMethod serviceMethod, APIKeyScope authorizationScope) throws UserException {
    ExecutionContext executionContext = getContext(ticket);
    execute(executionContext, ticket, serviceMethod, true, authorizationScope);
  }

  public <T> T executeWithAPIKeySupport(PROTicket ticket, ServiceResultMethod<T> serviceMethod, APIKeyScope authorizationScope) throws UserException {
    ExecutionContext executionContext = getContext(ticket);
    return execute(executionContext, ticket, serviceMethod, true, authorizationScope);
  }

  /**
   * This method will execute a service method using that target DNS account,
   * and will have extra check if the caller ticket is allowed to operate
   * on the target DNS account.
   *
   * This mechanism is applicable for Supply Chain Navigator Account Admin task
   * for operating on target DNS account.
   *
   * @throws UserException
   */
  public <T> T executeImpersonatingWithAPIKeySupport(PROTicket ticket, ServiceResultMethod<T> serviceMethod, String targetAccountDNS) throws UserException {
    // Impersonation authorizes the caller ticket first, then runs on the target account without a
    // ticket check.
    logger.info("executeImpersonatingWithAPIKeySupport for target account: " + targetAccountDNS);
    checkImpersonatingAPIKeyAuthorization(ticket);
    logger.info("checkImpersonatingAPIKeyAuthorization passed for target account: " + targetAccountDNS);
    // Only when the api key authorization is done, then it is safe to execute the operation on target DNS
    return execute(targetAccountDNS, serviceMethod);
  }

  /**
   * This method will check if the caller ticket is allowed for impersonation operations
   * on target DNS accounts. The caller ticket is checked, the caller account needs the
   * SC navigator admin capability, and an api key needs the SC_Nav_Admin scope.
   *
   * @throws UserException
   */
  private void checkImpersonatingAPIKeyAuthorization(PROTicket ticket) throws UserException {
    try {
      ExecutionContext executionContext = getContext(ticket);
      // This context is only for the checks; it is ended in finally before the target account
      // context starts.
      ExecutionContextManager.startContext(executionContext);
      String callerInfo = getCallerInfo();
      Logger logger = getLogger(callerInfo);

      checkTicket(ticket, true, logger);

      // If SCNAvAccountAdmin functionality is to be applied, we cannot
      // forget to check that the impersonating account has the required capability
      if (!executionContext.getAccountCapabilities().isSCNavigatorAdminAccount())
      {
        logger.error("Authorization exception while performing an impersonating API key operation: account" + executionContext.getAccountName() + " does not have the SC_NAVIGATOR_ADMIN capability.");
        throw new ServiceException(MessageSupport.Message.PROMSG_PROAI_APIKEY_IMPERSONATE_FAILURE.getCode(),
                messageSource.getMessage(MessageSupport.Message.PROMSG_PROAI_APIKEY_IMPERSONATE_FAILURE) + " : " + executionContext.getAccountName() + " this account is not allowed to perform this operation");
      }

      // Only API key tickets need the SC_Nav_Admin scope; plain tickets pass with the ticket and
      // capability checks.
      if (null!= ticket && null != ticket.apiKey && !ticket.apiKey.isEmpty()  )
      {
        checkAPIKeyAuthorization(ticket, APIKeyScope.SC_Nav_Admin, logger);
      }
    } finally {
      ExecutionContextManager.endContext();
    }
  }

  @NotNull
  private ExecutionContext getContext(PROTicket ticket) throws UserException {
    String callerInfo = getCallerInfo();
    Logger logger = getLogger(callerInfo);
    ExecutionContext executionContext = executionContextService.getExecutionContextByDnsName(ticket.dnsName);

    try
    {
      // The lookup of the API key runs inside the account context; every failure becomes a generic
      // unexpected-error UserException.
      ExecutionContextManager.startContext(executionContext);
      // check the api key and fill the role, attributes and scopes in order to authorize the api key
      authenticationService.fillAPIKeyBasedTicket(ticket);
    }
    catch (Exception e)
    {
      logger.error("Exception in " + callerInfo + " at " + ExecutionContextManager.getContext().getLogString(), e);
      throw new UserException(MessageSupport.Message.PROMSG_UNEXPECTEDNERROR.getCode(), e);
    }
    finally
    {
      ExecutionContextManager.endContext();
    }

    // The ticket is set after the context ends, so the later execute call sees the filled ticket.
    executionContext.setTicket(ticket);
    return executionContext;
  }

  public <T> T execute(ExecutionContext executionContext, PROTicket ticket, ServiceResultMethod<T> serviceMethod) throws UserException {
    return execute(executionContext, ticket, serviceMethod, true, null);
  }

  /**
   * This execute method should only be called by services that use the DNS Name as a parameter. It will not perform any
   * ticket validity check.
   *
   * @param executionContext - ExecutionContext for the corresponding dnsname
   * @param serviceMethod - current operation you want to perform
   * @param <T> result type
   * @return the result
   * @throws UserException for user errors
   */
  public <T> T execute(ExecutionContext executionContext, ServiceResultMethod<T> serviceMethod) throws UserException {
    return execute(executionContext, null, serviceMethod, false, null);
  }

  public <T> T executeAsRootAdmin(PROTicket ticket, ServiceResultMethod<T> serviceMethod) throws UserException {
    // The root admin check happens before any context is opened, so a refusal is not logged
    // through the executor.
    checkRootAdminTicket(ticket);
    return execute(ticket, serviceMethod);
  }

  public void executeAsRootAdmin(PROTicket ticket, ServiceMethod serviceMethod) throws UserException {
    checkRootAdminTicket(ticket);
    execute(ticket, serviceMethod);
  }

  private void checkRootAdminTicket(PROTicket ticket) throws UserException {
    if (AuthenticationService.isNotRootAdmin(ticket)) {
      throw new UserException(MessageSupport.Message.PROMSG_ACTION_NO_ACCESS.getCode(),
          messageSource.getMessage(MessageSupport.Message.PROMSG_ACTION_NO_ACCESS.getDescription()));
    }
  }

  /**
   * Like the ServiceResultMethod variant, this checks whether the account is disabled.
   */
  private void execute(ExecutionContext executionContext, PROTicket ticket, ServiceMethod serviceMethod, boolean checkTicket, APIKeyScope authorizationScope)
              throws UserException {
    try {
      ExecutionContextManager.startContext(executionContext);
      // Without a caller ticket the master ticket is used, so the context always has a ticket when
      // lookup succeeds.
      populateMasterTicketIfAbsent(executionContext);
      String callerInfo = getCallerInfo();
      Logger logger = getLogger(callerInfo);
      logger.trace("Starting {}", callerInfo);

      try {
        // check if the account is enabled
        checkIfAccountIsEnabled(executionContext);

        // API key scope is checked before ticket validity; both run before the service body.
        checkAPIKeyAuthorization(ticket, authorizationScope, logger);
        checkTicket(ticket, checkTicket, logger);
        serviceMethod.service();
        logger.trace("Completed for {}", callerInfo);
      } catch (AuthorizationException e) {
        logger.warn("Autorization exception in {}: {}", callerInfo, e.getMessage());
        throw e;
      } catch (ExpectedUserException e) {
        logger.debug("Expected user exception in {}: {}", callerInfo, e.getMessage());
        throw e;
      } catch (ExpectedRuntimeException e) {
        logger.debug("Expected runtime exception in {}: {}", callerInfo, e.getMessage());
        // Expected runtime exceptions keep their error code and message but lose the stack trace.
        throw new UserException(e.getErrorCode(), e.getMessage());
      } catch (UserException e) {
        logger.error("User exception in " + callerInfo, e);
        throw e;
      } catch (Exception e) {
        // Any other exception is hidden behind PROMSG_UNEXPECTEDNERROR; details reach only the
        // log.
        logger.error("Exception in " + callerInfo + " at " + ExecutionContextManager.getContext().getLogString(), e);
        throw new UserException(MessageSupport.Message.PROMSG_UNEXPECTEDNERROR.getCode(), e);
      }
    } finally {
      ExecutionContextManager.endContext();
    }
  }

  /**
   * This method is the version of the execute(...) method taking a ServiceResultMethod as parameter.
   * It also allows to check if an API key is authorized to perform an operation
   * on a specific service.
   *
   * @param authorizationScope - the scope for which the api key needs to be authorized
   * @throws UserException
   */
  private <T> T execute(ExecutionContext executionContext, PROTicket ticket, ServiceResultMethod<T> serviceMethod, boolean checkTicket, APIKeyScope authorizationScope)
                        throws UserException {
    try {
      ExecutionContextManager.startContext(executionContext);
      populateMasterTicketIfAbsent(executionContext);
      String callerInfo = getCallerInfo();
      Logger logger = getLogger(callerInfo);
      logger.trace("Starting {}", callerInfo);

      try {
        // check if the account is enabled
        checkIfAccountIsEnabled(executionContext);

        // check if the api key needs to be verified for a certain API scope
        checkAPIKeyAuthorization(ticket, authorizationScope, logger);

        checkTicket(ticket, checkTicket, logger);
        T result = serviceMethod.service();
        logger.trace("Completed for {}: {}", callerInfo, result);
        return result;
      } catch (AuthorizationException e) {
        logger.warn("Autorization exception in {}: {}", callerInfo, e.getMessage());
        throw e;
      } catch (ExpectedUserException e) {
        logger.debug("Expected user exception in {}: {}", callerInfo, e.getMessage());
        throw e;
      } catch (ExpectedRuntimeException e) {
        logger.debug("Expected runtime exception in {}: {}", callerInfo, e.getMessage());
        throw new UserException(e.getErrorCode(), e.getMessage());
      } catch (UserException e) {
        logger.error("User exception in " + callerInfo, e);
        throw e;
      } catch (Exception e) {
        logger.error("Exception in " + callerInfo + " at " + ExecutionContextManager.getContext().getLogString(), e);
        throw new UserException(MessageSupport.Message.PROMSG_UNEXPECTEDNERROR.getCode(), e);
      }
    } finally {
      ExecutionContextManager.endContext();
    }
  }

  /**
   * This method will check an api key on a certain scope/functionality
   * @param ticket - PROTicket...may contain an api key
   * @param authorizationScope - Scope of the functionality that the api key is checked on
   * @param logger - sl4j Logger
   */
  private void checkAPIKeyAuthorization(PROTicket ticket, APIKeyScope authorizationScope, Logger logger) throws UserException
  {
    // check if the api key needs to be verified for a certain API scope
    if (null!= ticket && null != ticket.apiKey && !ticket.apiKey.isEmpty()  ) {
      // The stored key is compared by hash, so the raw key is hashed first; hashing failures
      // become ServiceException.
      String apiKeyHash = "";
      try {
        apiKeyHash = TicketTools.createApiKeyHash(ticket.apiKey);
      } catch (Exception exception) {
        logger.error("Exception encountered when checking api authorization: " + exception.getMessage());
        throw new ServiceException(MessageSupport.Message.PROMSG_PROAI_APIKEY_HASH_FAILURE.getCode(),
                messageSource.getMessage(MessageSupport.Message.PROMSG_PROAI_APIKEY_HASH_FAILURE) + " : " + exception.getMessage());
      }

      // This method will throw an exception if scopemask doesn't contain the required scopeMask
      authenticationService.checkAPIKeyHasAuthorization(apiKeyHash, authorizationScope);
    }
  }



  /**
   * Executes the service method, silently ignoring user exceptions.
   */
  public void executeSilent(PROTicket ticket, ServiceMethod serviceMethod) {
    // Swallows UserException, so callers cannot tell a failed run from a successful one.
    try {
      ExecutionContext executionContext = getExecutionContext(ticket);
      execute(executionContext, ticket, serviceMethod, true);
    } catch (UserException e) {
      // Do nothing
    }
  }

  public void execute(PROTicket ticket, ServiceMethod serviceMethod) throws UserException {
    ExecutionContext executionContext = getExecutionContext(ticket);
    execute(executionContext, ticket, serviceMethod, true);
  }

  private ExecutionContext getExecutionContext(PROTicket ticket) throws UserException {
    ExecutionContext executionContext = executionContextService.getExecutionContextByDnsName(ticket.dnsName);
    executionContext.setTicket(ticket);
    return executionContext;
  }

  public void execute(ExecutionContext executionContext, PROTicket ticket, ServiceMethod serviceMethod) throws UserException {
    execute(executionContext, ticket, serviceMethod, true);
  }

  /**
   * This execute method should only be called by services that use the DNS Name as a parameter. It will not perform any
   * ticket validity check.
   *
   * @param executionContext - executioncontext to retrieve the dnsname
   * @param serviceMethod - actual operation you want to perform
   * @throws UserException
   */
  public void execute(ExecutionContext executionContext, ServiceMethod serviceMethod) throws UserException {
    /** calling the execute method without ticket means that we don't want the PROTicket to be checked... */
    execute(executionContext, null, serviceMethod, false);
  }

  /**
   * This execute method will perform a ticket validity check when checkTicket is set.
   *
   * @throws UserException
   */
  private void execute(ExecutionContext executionContext, PROTicket ticket, ServiceMethod serviceMethod, boolean checkTicket) throws UserException {
    try {
      ExecutionContextManager.startContext(executionContext);
      populateMasterTicketIfAbsent(executionContext);
      String callerInfo = getCallerInfo();
      Logger logger = getLogger(callerInfo);
      logger.trace("Starting {}", callerInfo);

      try {
        // check if the account is enabled
        checkIfAccountIsEnabled(executionContext);
        checkTicket(ticket, checkTicket, logger);
        serviceMethod.service();
        logger.trace("Completed {}", callerInfo);
      } catch (ExpectedUserException e) {
        logger.debug("Expected user exception in {}: {}", callerInfo, e.getMessage());
        throw e;
      } catch (ExpectedRuntimeException e) {
        logger.debug("Expected runtime exception in {}: {}", callerInfo, e.getMessage());
        throw new UserException(e.getErrorCode(), e.getMessage());
      } catch (UserException e) {
        logger.error("User exception in " + callerInfo, e);
        throw e;
      } catch (Exception e) {
        logger.error("Exception in " + callerInfo + " at " + ExecutionContextManager.getContext().getLogString(), e);
        throw new UserException(MessageSupport.Message.PROMSG_UNEXPECTEDNERROR.getCode(), e);
      }
    } finally {
      ExecutionContextManager.endContext();
    }
  }

  private void populateMasterTicketIfAbsent(ExecutionContext executionContext) {
    // A ticket already set on the context is never replaced by the master ticket.
    if (executionContext.getTicket() != null) {
      return;
    }
    try {
      executionContext.setTicket(ticketSupport.getMasterTicket());
    } catch (Exception e) {
      // Failure is only logged; the service then runs with no ticket on the context.
      logger.warn("Could not populate master ticket for {}: {}", executionContext.getDnsName(), e.getMessage());
    }
  }

  private void checkIfAccountIsEnabled(ExecutionContext executionContext) throws UserException {
    final String callerInfo = getCallerInfo();
    final Logger logger = getLogger(callerInfo);
    logger.trace("Account {} is {}.", executionContext.getAccountName(), executionContext.isDisabled() ? "disable" : "enable");
    if( executionContext.isDisabled() ) {
      throw new AccountDisabledException(MessageSupport.Message.PROMSG_PROP_CLIENT_IS_DISABLED.getCode(),
          messageSource.getMessage(MessageSupport.Message.PROMSG_PROP_CLIENT_IS_DISABLED, executionContext.getAccountName()));
    }
  }

  private void checkTicket(PROTicket ticket, boolean checkTicket, Logger logger) throws ServiceException, ExpectedUserException {
    try {
      if (checkTicket) {
        // When checkTicket is false no validation happens at all, even for a non-null ticket.
        ticketSupport.CheckTicket(ticket);
      }
    } catch (ExpectedUserException e) {
      logger.info("Ticket is invalid: {}", e.getMessage());
      throw e;
    } catch (ServiceException e) {
      logger.error("Ticket is invalid: {}", e.getMessage());
      throw e;
    }
  }

  private static String getCallerInfo() {
    // Depth 4 skips getStackTrace, getCallerInfo, the executor method and its public wrapper to
    // reach the service caller; adding or removing a wrapper level shifts which frame is logged.
    StackTraceElement caller = Thread.currentThread().getStackTrace()[4];
    return caller.getClassName() + "." + caller.getMethodName() + "():" + caller.getLineNumber();
  }

  private static Logger getLogger(final String callerInfo) {
    // The logger is named after the caller's class, method and line, so each call site logs under
    // its own name.
    return LoggerFactory.getLogger(callerInfo);
  }
}
