package com.ixvovex.pro.service.session;

import com.ixvovex.pro.common.InjectLogger;
import com.ixvovex.pro.data.dao.IPROPriorityRuleDao;
import com.ixvovex.pro.data.entities.PROAuthenticationUser;
import com.ixvovex.pro.data.entities.PROPriorityRule;
import com.ixvovex.pro.data.entities.PROSessionRequest;
import com.ixvovex.pro.data.entities.configuration.ConfigurationParameterNames;
import com.ixvovex.pro.exceptions.DaoException;
import com.ixvovex.pro.service.config.ConfigurationParameterService;
import com.ixvovex.pro.service.user.EnvironmentService;

import jakarta.inject.Inject;

import java.util.List;

import org.slf4j.Logger;
import org.springframework.stereotype.Component;

@Component
public class SessionDecorator {
	@Inject
	private IPROPriorityRuleDao priorityRuleDao;
	
	@Inject
	private ConfigurationParameterService configurationParameterService;

	@Inject
	private EnvironmentService environmentService;
	
	@InjectLogger
	private Logger logger;
	
	/**
	 * Pass a new session request. Iterate over all rules and set priority when there is a match.
	 * When none of the rules matches or when rules don't exist, set priority from default configuration
	 */
	public void correctPriority(PROSessionRequest psession) throws DaoException {
		// MAX_VALUE is a placeholder so the first matching rule always counts as an improvement;
		// setPriorityIfApplicable decides whether a rule overrides the current value.
		psession.setPriority(Integer.MAX_VALUE);
		
		String matchedRuleName = null;
		List<PROPriorityRule> rules = priorityRuleDao.getAll();
		if (!rules.isEmpty()) {
			String sessionUserName = createSessionUserName(psession);
			// Every rule is checked, not just the first match, so the logged name is that of the
			// last rule that changed the priority.
			for (PROPriorityRule rule: rules) {
				// Rules are compiled before matching; userMatches is called on the compiled rule.
				rule.compile();
				if (rule.userMatches(sessionUserName)) {
					if (psession.setPriorityIfApplicable(rule)) {
						matchedRuleName = rule.toString();
					}
				}
			}
		}
		
		// A null name means no rule applied, and the MAX_VALUE placeholder is then replaced by the
		// configured default.
		if (matchedRuleName != null) {
			logger.info("Priority for session {} set to {} by rule {}", psession.getId(), psession.getPriority(), matchedRuleName);
		} else {
			int defaultPriority = configurationParameterService.getConfigIntValue(
				ConfigurationParameterNames.BASE, ConfigurationParameterNames.SESSION,
				ConfigurationParameterNames.QUEUE_PRIORITY, ConfigurationParameterNames.DEFAULT_LEVEL);
			logger.info("Priority for session {} set to {} by default rule", psession.getId(), defaultPriority);
			psession.setPriority(defaultPriority);
		}
	}

	/**
	 * Finds the session owner, from which the user looked at PRO, and creates a username that
	 * is identical to the user name shown in PRO on the user page.
	 * @param psession The session.
	 * @return The name of that session's user. If the user has no such name, a fake name is created.
	 */
	String createSessionUserName(PROSessionRequest psession) {
		// Used only when the environment lookup throws DaoException, so the name still has the
		// login@environment form.
		String environmentName = "UNKNOWN"; // If this environment is really used, PRO is broken somehow.
		PROAuthenticationUser owner = psession.getOwner();
		try {
			environmentName = environmentService.getEnvironment(owner.getEnv()).getEnvironment();
		} catch (DaoException ex) {
			logger.debug("could not retrieve environment", ex);
		}
		String login = owner.getLogin();
		
		// For example, login "alice" in environment "prod" gives "alice@prod", the form rules are
		// matched against.
		return login + "@" + environmentName;
	}
	
}
