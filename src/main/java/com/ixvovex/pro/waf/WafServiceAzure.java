package com.ixvovex.pro.waf;

import com.ixvovex.pro.LifecycleBeanWithMessageSupport;
import com.ixvovex.pro.armi.configuration.IPRangeConfig;

import java.util.List;

import org.apache.commons.lang3.NotImplementedException;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

/**
 * WafServiceAzure implementation of IWafService. Note that this implementation is currently
 * just a placeholder: both operations throw a NotImplementedException.
 */
@Component(value = "wafService")
@Profile(value = {"AZURE"})
public class WafServiceAzure extends LifecycleBeanWithMessageSupport implements IWafService {

    /** {@inheritDoc} */
    public void addIpRange(final IPRangeConfig config, final List<IPRangeConfig> allConfigs) {
        // Any call fails at runtime, so under the AZURE profile IP ranges cannot be added.
        throw new NotImplementedException("TODO");
    }

    /** {@inheritDoc} */
    public void deleteIpRange(final IPRangeConfig config, List<IPRangeConfig> allConfigs) {
        // Deletion fails the same way; the list of remaining ranges is never used.
        throw new NotImplementedException("TODO");
    }

    /** {@inheritDoc} */
    public int getPhase() {
        return 0;
    }
}
