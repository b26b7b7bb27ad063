/*
 * Groups a source URL, an optional ApplicationConfig and a LauncherConfig into one JSON-mapped
 * object. Null members are left out of serialized output.
 */
package com.ixvovex.pro.servicestarter.appbootstrapper;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSetter;

@JsonInclude(JsonInclude.Include.NON_NULL)
public class SessionConfig {
    private String source_url;
    private ApplicationConfig application;
    private LauncherConfig launcher;

    /**
     * Delegates with application set to null, so under NON_NULL the "application" key is absent
     * from the JSON written for this object.
     */
    public SessionConfig(String _source_url, LauncherConfig _launcher) {
        this(_source_url, null, _launcher);
    }

    public SessionConfig(String _source_url, ApplicationConfig _application, LauncherConfig _launcher) {
        this.source_url = _source_url;
        this.application = _application;
        this.launcher = _launcher;
    }

    /**
     * The annotated getter and setter keep the JSON key "source_url" rather than the
     * getter-derived "sourceUrl".
     */
    @JsonGetter("source_url")
    public String getSourceUrl() {
        return this.source_url;
    }

    @JsonSetter("source_url")
    public void setSourceUrl(String source_url) {
        this.source_url = source_url;
    }

    public ApplicationConfig getApplication() {
        return this.application;
    }

    public void setApplication(ApplicationConfig application) {
        this.application = application;
    }

    public LauncherConfig getLauncher() {
        return this.launcher;
    }

    public void setLauncher(LauncherConfig launcher) {
        this.launcher = launcher;
    }
}
