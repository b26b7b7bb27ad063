/*
 * Marker annotation, kept at runtime, placed on Logger fields such as
 * ServiceMethodExecutor.logger.
 */
package com.ixvovex.pro.common;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface InjectLogger {}
