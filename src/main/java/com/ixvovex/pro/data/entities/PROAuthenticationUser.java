package com.ixvovex.pro.data.entities;

import com.ixvovex.pro.armi.authentication.PROUser;

import jakarta.persistence.Column;
import jakarta.persistence.EmbeddedId;
import jakarta.persistence.Entity;
import jakarta.persistence.Table;

/**
 * A user of an authentication environment. The user with userEnc 0 is the root administrator.
 */
@Entity
@Table(name = "authentication_users")
public class PROAuthenticationUser {

    /**
     * Not generated, so setPk must be called before saving. Key 0 is the root administrator's.
     */
    @EmbeddedId
    private PROAuthenticationUserPK pk;

    /**
     * Read-only view of the key column, so queries can say "id = :id" with a plain int.
     */
    @Column(name = "user_enc", insertable = false, updatable = false)
    private Integer id;

    /**
     * Id of the user's environment (authentication_environments.id).
     */
    @Column(name = "env")
    private int env;

    @Column(name = "login")
    private String login;

    @Column(name = "name")
    private String name;

    /**
     * Password digest as ITicketSupport.createPasswordDigest computes it.
     */
    @Column(name = "password")
    private String password;

    @Column(name = "token")
    private String token;

    /**
     * Named like the column because queries refer to it as token_enabled.
     */
    @Column(name = "token_enabled")
    private boolean token_enabled;

    /**
     * Nothing in this class ties mfaActive to mfaSecret, so turning MFA on or off must set both
     * consistently.
     */
    @Column(name = "mfa_active")
    private boolean mfaActive;

    /**
     * Base32 TOTP secret of the user's authenticator app; null while MFA was never set up.
     */
    @Column(name = "mfa_secret")
    private String mfaSecret;

    /**
     * JPA needs this no-arg constructor. Text fields start as null until removeNullValues or the
     * setters fill them.
     */
    public PROAuthenticationUser() {
    }

    /**
     * A wildcard user (username "*" or a negative entity) stands for any user.
     */
    public static boolean isWildcardUser(PROUser user) {
        // user must not be null. Entity -1 is a wildcard whatever the username, while entity 5 is
        // one only if the username is "*".
        return user.entity < 0 || "*".equals(user.username);
    }

    /**
     * Replaces null text fields by empty strings.
     */
    public void removeNullValues() {
        // Only login, name, password and token are touched, so mfaSecret can still be null
        // afterwards.
        if (login == null) {
            login = "";
        }
        if (name == null) {
            name = "";
        }
        if (password == null) {
            // An empty string is stored instead of a null digest.
            password = "";
        }
        if (token == null) {
            token = "";
        }
    }

    public PROAuthenticationUserPK getPk() {
        return pk;
    }

    public void setPk(PROAuthenticationUserPK pk) {
        this.pk = pk;
    }

    public int getEnv() {
        return env;
    }

    public void setEnv(int env) {
        this.env = env;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public boolean isTokenEnabled() {
        // Reads the field named after the column, which is why the getter name and field name
        // differ.
        return token_enabled;
    }

    public void setTokenEnabled(boolean tokenEnabled) {
        this.token_enabled = tokenEnabled;
    }

    public boolean isMfaActive() {
        return mfaActive;
    }

    public void setMfaActive(boolean mfaActive) {
        this.mfaActive = mfaActive;
    }

    public String getMfaSecret() {
        return mfaSecret;
    }

    public void setMfaSecret(String mfaSecret) {
        this.mfaSecret = mfaSecret;
    }
}
