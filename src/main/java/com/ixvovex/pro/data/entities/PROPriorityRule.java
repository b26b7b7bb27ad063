/*
 * Holds a priority rule's three regular expressions as persisted strings and caches their compiled
 * Patterns in transient fields. Rules loaded from the table start with no compiled patterns.
 * userMatches and appMatches compile them on first use, or compile() can be called beforehand.
 * Each match must cover the whole value.
 */
package com.ixvovex.pro.data.entities;

import java.util.regex.Pattern;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;

/**
 * A queue priority rule: sessions whose user ("login@environment"), app name and app version match
 * the rule's regular expressions get the rule's priority (a lower value runs earlier). An empty
 * expression matches everything.
 */
@Entity
@Table(name = "priority_rules")
public class PROPriorityRule {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private long id;

    @Column(name = "authentication_user")
    private String authenticationUser;

    @Column(name = "app_name")
    private String appName;

    @Column(name = "app_version")
    private String appVersion;

    @Column(name = "priority")
    private int priority;

    /**
     * These fields are transient, so they are never stored and are null again on every loaded
     * instance.
     */
    @Transient
    private Pattern userPattern;

    @Transient
    private Pattern appNamePattern;

    @Transient
    private Pattern appVersionPattern;

    public PROPriorityRule() {
    }

    public PROPriorityRule(String authenticationUser, String appName, String appVersion, int priority) {
        this.authenticationUser = authenticationUser;
        this.appName = appName;
        this.appVersion = appVersion;
        this.priority = priority;
    }

    /**
     * Compiles the expressions; the match methods compile them on first use otherwise.
     */
    public void compile() {
        // Pattern.compile throws PatternSyntaxException for an invalid expression, so a bad stored
        // rule fails here or on its first match.
        userPattern = compile(authenticationUser);
        appNamePattern = compile(appName);
        appVersionPattern = compile(appVersion);
    }

    private static Pattern compile(String expression) {
        return expression == null || expression.isEmpty() ? null : Pattern.compile(expression);
    }

    private static boolean matches(Pattern pattern, String value) {
        // A null pattern accepts any value, even null, but a set pattern rejects null. matches()
        // needs the whole value to match, so "admin@.*" accepts "admin@corp" but not
        // "superadmin@corp".
        return pattern == null || (value != null && pattern.matcher(value).matches());
    }

    /**
     * @param userName "login@environment"
     */
    public boolean userMatches(String userName) {
        // A null pattern can mean either that nothing was compiled yet or that the expression is
        // empty, so the expression is checked too. An empty expression therefore never triggers
        // compiling on later calls.
        if (userPattern == null && authenticationUser != null && !authenticationUser.isEmpty()) {
            // compile() recompiles all three patterns, not just the user pattern.
            compile();
        }
        return matches(userPattern, userName);
    }

    /**
     * True when the rule applies to the given app name and version.
     */
    public boolean appMatches(String name, String version) {
        if ((appNamePattern == null && appName != null && !appName.isEmpty())
                || (appVersionPattern == null && appVersion != null && !appVersion.isEmpty())) {
            compile();
        }
        // Both parts must match, so a rule with only a name expression accepts every version.
        return matches(appNamePattern, name) && matches(appVersionPattern, version);
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getAuthenticationUser() {
        return authenticationUser;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public int getPriority() {
        return priority;
    }

    @Override
    public String toString() {
        return "PROPriorityRule[id=" + id + ", user=" + authenticationUser + ", appName=" + appName + ", appVersion=" + appVersion
                + ", priority=" + priority + "]";
    }
}
