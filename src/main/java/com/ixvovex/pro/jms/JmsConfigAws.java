/*
 * Under the AWS profile, parses the component version from the environment and uses its string
 * form to initialize QueuesAndTopics. This runs in the constructor, so it happens as soon as
 * Spring instantiates the bean.
 */
package com.ixvovex.pro.jms;

import com.ixvovex.pro.job.runner.config.QueuesAndTopics;
import com.ixvovex.pro.job.runner.config.VersionParser;
import com.ixvovex.pro.service.config.EnvironmentVariables;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("AWS")
public class JmsConfigAws extends JmsConfigCommon {

    public JmsConfigAws() {
        Integer version = VersionParser.parseVersion(EnvironmentVariables.COMPONENT_VERSION.get());
        QueuesAndTopics.init(version.toString());
    }
}
