package com.ixvovex.pro.common;

import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.core.Ordered;
import org.springframework.core.PriorityOrdered;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;
import org.springframework.util.ReflectionUtils;

/**
 * Fills every field marked with @InjectLogger, in the bean's class and its superclasses, with the
 * logger of the bean's class. It runs before the other post-processors, so the logger is there
 * when @PostConstruct methods run.
 */
@Component
public class InjectLoggerPostProcessor implements BeanPostProcessor, PriorityOrdered {

	@Override
	public Object postProcessBeforeInitialization(Object bean, String beanName) {
		// For a CGLIB subclass this is the declared bean class, so the logger carries that name
		// and its fields are found.
		Class<?> beanClass = ClassUtils.getUserClass(bean);
		// Also visits fields declared in superclasses; all of them get the logger named after the
		// bean's class, not the declaring one.
		ReflectionUtils.doWithFields(beanClass, field -> {
			ReflectionUtils.makeAccessible(field);
			// The field must be able to hold an org.slf4j.Logger, otherwise set fails and bean
			// creation stops.
			field.set(bean, LoggerFactory.getLogger(beanClass));
		}, field -> field.isAnnotationPresent(InjectLogger.class));
		return bean;
	}

	@Override
	public int getOrder() {
		return Ordered.HIGHEST_PRECEDENCE;
	}
}
