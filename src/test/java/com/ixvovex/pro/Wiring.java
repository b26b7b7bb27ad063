package com.ixvovex.pro;

import com.ixvovex.pro.common.InjectLoggerPostProcessor;

import java.lang.reflect.Field;

import org.springframework.util.ReflectionUtils;

/**
 * For plain unit tests without the context: sets a bean's collaborators by field name, as
 * injection would, and its @InjectLogger loggers.
 */
public final class Wiring {

	private Wiring() {
	}

	public static <T> T wire(T bean, Object... namesAndValues) {
		new InjectLoggerPostProcessor().postProcessBeforeInitialization(bean, "bean");
		// Arguments come as name, value pairs; an odd count throws ArrayIndexOutOfBoundsException,
		// and an unknown name leaves field null and fails.
		for (int i = 0; i < namesAndValues.length; i += 2) {
			Field field = ReflectionUtils.findField(bean.getClass(), (String) namesAndValues[i]);
			ReflectionUtils.makeAccessible(field);
			ReflectionUtils.setField(field, bean, namesAndValues[i + 1]);
		}
		return bean;
	}
}
