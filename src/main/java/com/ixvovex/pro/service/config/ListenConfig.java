/*
 * Holds one listener's URI and its serialized options string.
 */
package com.ixvovex.pro.service.config;

public class ListenConfig {

    public final String uri;
    public final String options;

    public ListenConfig(String uri, String options) {
        this.uri = uri;
        this.options = options;
    }

}
