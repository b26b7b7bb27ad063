/*
 * Holds a user's name, environment, full name and email in final fields, stored as given.
 */
package com.ixvovex.pro.logging.security;

public class UserSecurityEventDetails {

    final String username;
    final String environment;
    final String fullName;
    final String email;

    public UserSecurityEventDetails(String username, String environment, String fullName, String email) {
        this.username = username;
        this.environment = environment;
        this.fullName = fullName;
        this.email = email;
    }
}
