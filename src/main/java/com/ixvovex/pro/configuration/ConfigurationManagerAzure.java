package com.ixvovex.pro.configuration;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * Returns the literal string 'Azure Dummy' in the getInstance method.
 */
@Component
@Profile("AZURE")
public class ConfigurationManagerAzure extends ConfigurationManagerImpl {
    /**
     * Fixed value returned under the AZURE profile; the rest of the behaviour is inherited from
     * ConfigurationManagerImpl.
     */
    private static final String INSTANCE = "Azure Dummy";

    @Override
    public String getInstance() {
        // Active only when the AZURE Spring profile is on; otherwise another manager bean provides
        // getInstance.
        return INSTANCE;
    }
}
