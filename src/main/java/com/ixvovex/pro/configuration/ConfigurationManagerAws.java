/*
 * Adds the AWS-specific parts of configuration management: the EC2 instance id, and IP range
 * configs that are stored through ConfigurationService and mirrored to the WAF service. Save and
 * delete both load the full list of configs first, validate the client IP and the change against
 * that list, write to the database, and then pass the same pre-change list to the WAF service.
 * Both run in a transaction that rolls back on UserException, so a WAF failure of that type also
 * undoes the database change.
 */
package com.ixvovex.pro.configuration;

import com.ixvovex.armi.UserException;
import com.ixvovex.pro.armi.authentication.PROTicket;
import com.ixvovex.pro.armi.configuration.IPRangeConfig;
import com.ixvovex.pro.common.context.ExecutionContextManager;
import com.ixvovex.pro.data.i18n.MessageSupport;
import com.ixvovex.pro.exceptions.ServiceException;
import com.ixvovex.pro.service.config.ConfigurationService;
import com.ixvovex.pro.waf.IWafService;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Date;
import java.util.List;
import java.util.Optional;

import javax.inject.Inject;

import org.apache.commons.io.IOUtils;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Transactional;

@Component
@Profile("AWS")
public class ConfigurationManagerAws extends ConfigurationManagerImpl {

    @Inject
    private ConfigurationService configurationService;
    @Inject
    private IWafService wafService;
    @Inject
    private IPRangeConfigValidator ipRangeConfigValidator;

    @Override
    public String getInstance() {
        try {
            // Asks the EC2 instance metadata service for the instance id; if the request fails
            // with an IOException, 'unknown' is returned instead of throwing.
            URL url = new URL("http://169.254.169.254/latest/meta-data/instance-id");
            URLConnection con = url.openConnection();
            InputStream in = con.getInputStream();
            return IOUtils.toString(in);
        } catch (IOException e) {
            logger.error("Could not get instance", e);
            return "unknown";
        }
    }

    @Override
    @Transactional(readOnly = true)
    public List<IPRangeConfig> getAllIPRangeConfigs() throws ServiceException {
        logger.trace("getAllIPRangeConfigs");
        return configurationService.getIPRangeConfigs();
    }

    @Override
    @Transactional(rollbackFor = UserException.class)
    public void saveIPRangeConfig(PROTicket ticket, IPRangeConfig config, String clientIP) throws ServiceException {
        // Owner and timestamp are set before validation, and the timestamp is epoch milliseconds
        // as a decimal string.
        config.ipRangeUser = getUserString(ticket);
        config.ipRangeTimestamp = String.valueOf(new Date().getTime());
        // The list is read before the insert, so the validator and the WAF call both see the
        // configs without the new one.
        List<IPRangeConfig> allConfigs = configurationService.getIPRangeConfigs();
        logger.info("Validating IP {} for create", clientIP);
        ipRangeConfigValidator.validateCreate(clientIP, config, allConfigs);

        logger.info("SaveIPRangeConfig {}", config);

        configurationService.createIPRangeConfig(config);
        // The WAF update comes after the database write and runs inside the same transaction.
        wafService.addIpRange(config, allConfigs);
    }

    private String getUserString(PROTicket ticket) {
        // Example: user 'ops' in environment 'prod' gives 'ops@prod'.
        return String.format("%s@%s", ticket.user.username, ticket.user.environment);
    }

    @Override
    @Transactional(rollbackFor = UserException.class)
    public void deleteIPRangeConfig(long id, String clientIP) throws ServiceException {
        // The DNS name is used only in the error message when the id is not found.
        String dnsName = ExecutionContextManager.getContext().getDnsName();
        List<IPRangeConfig> allConfigs = configurationService.getIPRangeConfigs();
        IPRangeConfig config = findIpRangeConfig(id, dnsName, allConfigs);
        logger.info("Validating client IP {} for delete", clientIP);
        ipRangeConfigValidator.validateDelete(clientIP, config, allConfigs);

        logger.info("deleteIPRangeConfig {}", id);
        configurationService.deleteIPRangeConfig(id);
        // As in save, the WAF receives the list read before the delete, which still contains the
        // removed config.
        wafService.deleteIpRange(config, allConfigs);
    }

    private IPRangeConfig findIpRangeConfig(long id, String dnsName, List<IPRangeConfig> allConfigs) throws ServiceException {
        // Takes the first config with a matching id; if none matches, a ServiceException with the
        // IP range message code is thrown.
        Optional<IPRangeConfig> ipRangeConfigOptional = allConfigs.stream()
            .filter(config -> config.id == id)
            .findFirst();
        if (!ipRangeConfigOptional.isPresent()) {
            throw new ServiceException(
                MessageSupport.Message.PROMSG_AWSWAF_IP_RANGE.getCode(),
                "Can't find ipSet for account %s by id in DB", dnsName);
        }
        return ipRangeConfigOptional.get();
    }

    @Override
    @Transactional(readOnly = true)
    public IPRangeConfig getIPRangeConfig(long id) throws ServiceException {
        logger.trace("getIPRangeConfig {}", id);
        // Filters the full list in memory instead of loading a single row; an unknown id raises a
        // ServiceException with the not-exists code.
        return getAllIPRangeConfigs().stream()
            .filter(t -> t.id == id)
            .findAny()
            .orElseThrow(() -> new ServiceException(
                MessageSupport.Message.PROMSG_DAO_OBJECTNEXIST.getCode(),
                messageSource.getMessage(MessageSupport.Message.PROMSG_DAO_OBJECTNEXIST, "IPRange", id)));
    }

}
