package com.ixvovex.pro.servicestarter.appbootstrapper;

import com.fasterxml.jackson.annotation.JsonGetter;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSetter;

import java.util.List;

/**
 * The application the app bootstrapper starts in the container: command line, environment and
 * listen port. Null fields are left out of the serialized JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class ApplicationConfig {
    private List<String> argv;
    private List<EnvironmentVariable> env;
    /**
     * Keeps the snake_case name that the JSON field must have.
     */
    private Integer listen_port; // NOSONAR

    public ApplicationConfig(List<String> _argv, List<EnvironmentVariable> _env, Integer _listen_port) {
        this.argv = _argv;
        this.env = _env;
        this.listen_port = _listen_port;
    }

    public List<String> getArgv() {
        return this.argv;
    }

    public void setArgv(List<String> argv) {
        this.argv = argv;
    }

    public List<EnvironmentVariable> getEnv() {
        return this.env;
    }

    public void setEnv(List<EnvironmentVariable> env) {
        this.env = env;
    }

    /**
     * Without these annotations Jackson would name the property "listenPort" after the accessors.
     */
    @JsonGetter("listen_port")
    public Integer getListenPort() {
        return this.listen_port;
    }

    @JsonSetter("listen_port")
    public void setListenPort(Integer listen_port) {
        this.listen_port = listen_port;
    }
}
