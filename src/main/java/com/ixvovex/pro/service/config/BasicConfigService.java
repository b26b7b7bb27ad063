/*
 * Builds the property set that Spring placeholders in bean definitions resolve against, choosing
 * the database settings by active profile. initializeService reads the environment injected
 * through setEnvironment, so setEnvironment must run first. It then requires two directory system
 * properties. Outside a CLOUD profile it loads connection.properties from the data directory;
 * under a CLOUD profile it copies database values from EnvironmentVariables instead. The result is
 * handed to the inherited placeholder machinery with setProperties.
 */
package com.ixvovex.pro.service.config;

import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;
import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;

public class BasicConfigService extends PropertyPlaceholderConfigurer implements EnvironmentAware {
    private Environment environment;

    private static final Logger logger = LoggerFactory.getLogger(BasicConfigService.class);

    /**
     * Stays null until initializeService sets it from the active profiles.
     */
    private Boolean isCloud = null;

    public void initializeService() throws IOException {
        // Profile names match case-insensitively, so "cloud" or "Cloud" also select the cloud
        // branch.
        isCloud = Arrays.stream(environment.getActiveProfiles()).anyMatch(s ->s.equalsIgnoreCase("CLOUD"));
        logger.info("Profile isCloud {}", isCloud);
        String proDataDir = getSystemProperty("com.ixvovex.pro.PRODataDirectory");
        String proInstallDir = getSystemProperty("com.ixvovex.pro.PROInstallDirectory");

        Properties properties = new Properties();
        properties.setProperty("proDataDir", proDataDir);
        properties.setProperty("proInstallDir", proInstallDir);

        if (!isCloud) {
            Resource res = new FileSystemResource(proDataDir + "/Config/connection.properties");
            // The location stays set after this call, so the file is also available to the
            // configurer when placeholders are resolved, next to the local properties built here.
            this.setLocation(res);
            Properties loadedProperties = new Properties();
            this.loadProperties(loadedProperties);
            String defaultURL = loadedProperties.getProperty("jdbc.url");
            // The file's jdbc.url is copied to ro.jdbc.url, so in this branch read-only access
            // uses the same database URL as the main one.
            properties.setProperty("ro.jdbc.url", defaultURL);
        } else {
            for (EnvironmentVariables variable : EnvironmentVariables.values()) {
                if (variable.get() == null) {
                    logger.warn("Environment variable " + variable.name() + " is empty");
                }
                else {
                    // the database password is masked so it does not end up in the log
                    logger.info("Env {} = {}", variable.name(),
                            variable == EnvironmentVariables.DB_PASSWORD ? "********" : variable.get());
                }
            }

            properties.setProperty("jdbc.driverClassName", "org.postgresql.Driver");
            properties.setProperty("jdbc.url", EnvironmentVariables.DB_URI.get());
            properties.setProperty("ro.jdbc.url", EnvironmentVariables.RO_DB_URI.get());
            properties.setProperty("jdbc.username", EnvironmentVariables.DB_USERNAME.get());
            properties.setProperty("jdbc.password", EnvironmentVariables.DB_PASSWORD.get());
        }
        this.setProperties(properties);
    }

    private String getSystemProperty(String name) {
        // Backslashes become forward slashes, e.g. C:\PRO\Data gives C:/PRO/Data; an unset or
        // empty property fails bean initialization.
        String value = System.getProperty(name, "").replace("\\", "/");
        if (value.isEmpty()) {
            throw new BeanInitializationException("System property " + name + " cannot be empty");
        }
        return value;
    }

    @Override
    public void setEnvironment(Environment environment) {
        this.environment = environment;
    }
}
