/*
 * Outside the CLOUD profile, the same profile as JmsBroker, adds the local job runner beans on top
 * of the imported JmsConfigCommon beans. It supplies the local process service, decorator and
 * runner, plus the local session callback, failure message and job services. For JMS it declares
 * templates for the session callback topic under its publish and subscribe names, and listener
 * containers for the session state change request queue and the maintenance job callback queue.
 */
package com.ixvovex.pro.jms;

import com.ixvovex.pro.job.runner.config.JmsListenerFactory;
import com.ixvovex.pro.job.runner.config.JmsTemplateFactory;
import com.ixvovex.pro.job.runner.config.QueuesAndTopics;
import com.ixvovex.pro.job.runner.handler.SessionStateChangeHandler;
import com.ixvovex.pro.job.runner.process.ProcessService;
import com.ixvovex.pro.job.runner.process.local.ProcessDecoratorLocal;
import com.ixvovex.pro.job.runner.process.local.ProcessRunner;
import com.ixvovex.pro.job.runner.process.local.ProcessRunnerImpl;
import com.ixvovex.pro.job.runner.process.local.ProcessServiceLocal;
import com.ixvovex.pro.job.runner.schedule.JobsService;
import com.ixvovex.pro.job.runner.schedule.MaintenanceJobService;
import com.ixvovex.pro.job.runner.service.FailureMessageService;
import com.ixvovex.pro.job.runner.service.FailureMessageServiceLocal;
import com.ixvovex.pro.job.runner.service.SessionCallbackService;
import com.ixvovex.pro.job.runner.service.SessionCallbackServiceLocal;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Profile;
import org.springframework.jms.core.JmsTemplate;
import org.springframework.jms.listener.DefaultMessageListenerContainer;
import org.springframework.jms.listener.adapter.MessageListenerAdapter;
import org.springframework.stereotype.Component;

@Component
@Profile("!CLOUD")
@Import({ JmsConfigCommon.class })
public class JmsConfigLocal {

    @Bean
    public ProcessService processServiceLocal() {
        // Declared as ProcessService, so beans that inject that type receive the local
        // implementation.
        return new ProcessServiceLocal();
    }

    @Bean
    public ProcessDecoratorLocal processDecoratorLocal() {
        return new ProcessDecoratorLocal();
    }

    @Bean
    public ProcessRunner processRunner() {
        return new ProcessRunnerImpl();
    }

    @Bean(name = "sessionCallbackJmsTemplateProduce")
    public JmsTemplate sessionCallbackJmsTemplateProduce(final JmsTemplateFactory jmsTemplateFactory) {
        // This topic gets two templates: this one uses the publish name, and the next one uses the
        // subscribe name from getForSubscribe.
        return jmsTemplateFactory.jmsTemplate(QueuesAndTopics.SESSION_CALLBACK_TOPIC.get(), true);
    }

    @Bean(name = "sessionCallbackJmsTemplateSubscribe")
    public JmsTemplate sessionCallbackJmsTemplateSubscribe(final JmsTemplateFactory jmsTemplateFactory) {
        return jmsTemplateFactory.jmsTemplate(QueuesAndTopics.SESSION_CALLBACK_TOPIC.getForSubscribe(), true);
    }

    @Bean
    public SessionCallbackService sessionCallbackService() {
        // Registered under the SessionCallbackService type, so injection by that type receives the
        // local implementation.
        return new SessionCallbackServiceLocal();
    }

    @Bean(name = "sessionStateChangeListener")
    public MessageListenerAdapter sessionStateChangeListener(final JmsListenerFactory jmsListenerFactory,
            final SessionStateChangeHandler sessionStateChangeHandler) {
        // Each session state change request is delivered to handleSessionStateChangeRequest of the
        // handler bean.
        return jmsListenerFactory.messageListenerAdapter(sessionStateChangeHandler, "handleSessionStateChangeRequest");
    }

    @Bean(name = "sessionStateChangeListenerContainer")
    public DefaultMessageListenerContainer sessionStateChangeListenerContainer(
            final JmsListenerFactory jmsListenerFactory, final MessageListenerAdapter sessionStateChangeListener) {
        // Passes false, as the other queue containers do; the parameter name
        // sessionStateChangeListener selects the adapter with that bean name.
        return jmsListenerFactory.messageListenerContainer(sessionStateChangeListener,
                QueuesAndTopics.SESSION_STATE_CHANGE_REQUEST_QUEUE.get(), false);
    }

    @Bean
    public FailureMessageService failureMessageService() {
        return new FailureMessageServiceLocal();
    }

    @Bean
    public JobsService jobsService() {
        // The same bean is injected into maintenanceJobCallbackListener below, where its
        // handleMaintenanceJobCallback method receives the callbacks.
        return new JobsService();
    }

    @Bean(name = "maintenanceJobCallbackListener")
    public MessageListenerAdapter maintenanceJobCallbackListener(final JmsListenerFactory jmsListenerFactory,
            final JobsService jobsService) {
        return jmsListenerFactory.messageListenerAdapter(jobsService, "handleMaintenanceJobCallback");
    }

    @Bean(name = "maintenanceJobCallbackListenerContainer")
    public DefaultMessageListenerContainer maintenanceJobCallbackListenerContainer(
            final JmsListenerFactory jmsListenerFactory, final MessageListenerAdapter maintenanceJobCallbackListener) {
        // Reads the queue that JmsConfigCommon's startMaintenanceJobRequestListener names; this is
        // the only container given the extra "1-16" argument.
        return jmsListenerFactory.messageListenerContainer(maintenanceJobCallbackListener,
                QueuesAndTopics.MAINTENANCE_JOB_CALLBACK_QUEUE.get(), false, "1-16");
    }

    @Bean
    public MaintenanceJobService maintenanceJobService() {
        return new MaintenanceJobService();
    }
}
