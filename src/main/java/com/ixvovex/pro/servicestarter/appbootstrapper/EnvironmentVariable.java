package com.ixvovex.pro.servicestarter.appbootstrapper;

/**
 * One environment variable of the application, always written as {"name": ..., "value": ...}. It
 * mirrors the remote API struct com.ixvovex.pro.armi.service.EnvironmentVariable.
 */
public class EnvironmentVariable {
    /**
     * Fixed by the constructor; there are no setters.
     */
    private String name;
    private String value;

    public EnvironmentVariable(String _name, String _value) {
        this.name = _name;
        this.value = _value;
    }

    public String getName() {
        return this.name;
    }

    public String getValue() {
        return this.value;
    }
}
