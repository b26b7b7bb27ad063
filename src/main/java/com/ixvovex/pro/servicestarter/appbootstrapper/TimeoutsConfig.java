/*
 * Holds three integer timeout settings and maps them to the snake_case JSON keys max_runtime,
 * max_idle and check_interval.
 */
package com.ixvovex.pro.servicestarter.appbootstrapper;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonSetter;

/**
 * Has no NON_NULL rule, but the fields are primitive ints, so all three keys are always written, 0
 * included.
 */
public class TimeoutsConfig {
    /**
     * The 0 initializers are overwritten by the only constructor, which requires all three values.
     */
    private int maxRuntime = 0;
    private int maxIdle = 0;
    private int checkInterval = 0;

    public TimeoutsConfig(int _max_runtime, int _max_idle, int _check_interval) {
        this.maxRuntime = _max_runtime;
        this.maxIdle = _max_idle;
        this.checkInterval = _check_interval;
    }

    /**
     * The fields are camelCase; only these annotations give the snake_case keys.
     */
    @JsonGetter("max_runtime")
    public int getMaxRuntime() {
        return this.maxRuntime;
    }

    @JsonSetter("max_runtime")
    public void setMaxRuntime(int max_runtime) {
        this.maxRuntime = max_runtime;
    }

    @JsonGetter("max_idle")
    public int getMaxIdle() {
        return this.maxIdle;
    }

    @JsonSetter("max_idle")
    public void setMaxIdle(int max_idle) {
        this.maxIdle = max_idle;
    }

    @JsonGetter("check_interval")
    public int getCheckInterval() {
        return this.checkInterval;
    }

    @JsonSetter("check_interval")
    public void setCheckInterval(int check_interval) {
        this.checkInterval = check_interval;
    }
}
