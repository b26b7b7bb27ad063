/*
 * Holds launcher settings as a mutable bean that Jackson maps to and from JSON: a user name, a log
 * URL, a listen port, nested TimeoutsConfig values and a log level. The constructor sets all five
 * at once and setters change them one at a time.
 */
package com.ixvovex.pro.servicestarter.appbootstrapper;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSetter;

/**
 * NON_NULL drops every field that is still null when the object is written, so a partly filled
 * config produces a shorter JSON object instead of explicit nulls.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class LauncherConfig {
    private String username;
    private String log_url; // NOSONAR
    /**
     * Boxed Integer lets an unset port stay null and be left out of the output, where an int would
     * always be written as 0.
     */
    private Integer listen_port; // NOSONAR
    private TimeoutsConfig timeouts;
    private String log_level; // NOSONAR

    public LauncherConfig(String _username, String _log_url, Integer _listen_port, TimeoutsConfig _timeouts, String _log_level) {
        this.username = _username;
        this.log_url = _log_url;
        this.listen_port = _listen_port;
        this.timeouts = _timeouts;
        this.log_level = _log_level;
    }

    public String getUsername() {
        return this.username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Without this annotation Jackson would name the property after the getter ("logUrl"); the
     * annotation keeps the JSON key "log_url", the same as the setter below.
     */
    @JsonGetter("log_url")
    public String getLogUrl() {
        return this.log_url;
    }

    @JsonSetter("log_url")
    public void setLogUrl(String log_url) {
        this.log_url = log_url;
    }

    @JsonGetter("listen_port")
    public Integer getListenPort() {
        return this.listen_port;
    }

    @JsonSetter("listen_port")
    public void setListenPort(Integer listen_port) {
        this.listen_port = listen_port;
    }

    /**
     * username and timeouts carry no annotations, so their JSON keys come from the getter names,
     * "username" and "timeouts".
     */
    public TimeoutsConfig getTimeouts() {
        return this.timeouts;
    }

    public void setTimeouts(TimeoutsConfig timeouts) {
        this.timeouts = timeouts;
    }

    @JsonGetter("log_level")
    public String getLogLevel() {
        return this.log_level; // NOSONAR
    }

    @JsonSetter("log_level")
    public void setLogLevel(String log_level) { // NOSONAR
        this.log_level = log_level;
    }
}
