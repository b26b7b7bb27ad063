package com.ixvovex.pro.data.entities;

import java.sql.Date;
import java.time.LocalDateTime;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.Table;

/**
 * An API key of a user. The key string is stored as its hash; authorizedScopesBitmask holds one
 * bit per IxvovexDefs.APIKeyScope (bit = scope.getCode()).
 */
@Entity
@Table(name = "api_keys")
public class PROAPIKey {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private Long id;

    @Column(name = "name")
    private String name;

    /**
     * A plain int, not a relation, so no user is loaded together with the key.
     */
    @Column(name = "user_enc")
    private int userEnc;

    @Column(name = "api_key")
    private String apiKey;

    /**
     * Last day on which the key is valid; null means it never expires.
     */
    @Column(name = "expiration_date")
    private Date expirationDate;

    /**
     * Keys that PRO creates for its own use are not listed to the user.
     */
    @Column(name = "is_created_by_pro")
    private boolean isCreatedByPRO;

    /**
     * Holds up to 32 scope bits. A mask of 0 authorizes no scope.
     */
    @Column(name = "authorized_scopes_bitmask")
    private int authorizedScopesBitmask;

    public PROAPIKey() {
    }

    /**
     * A key is expired once the day after its expiration date has begun.
     */
    public boolean isExpired(LocalDateTime currentDateTime) {
        // Only the dates are compared, so the time of day is ignored. A key expiring on day D
        // still passes at 23:59 on D and is expired from 00:00 on D+1.
        return expirationDate != null && currentDateTime.toLocalDate().isAfter(expirationDate.toLocalDate());
    }

    /**
     * True when the scope's bit (IxvovexDefs.APIKeyScope.getCode()) is set in the key's mask.
     */
    public boolean ScopeIsAuthorized(int scopeCode) {
        // scopeCode is a bit value, not a bit index. With mask 0b0101, code 4 is authorized and
        // code 2 is not. A code with several bits passes if any one of them is set.
        return (authorizedScopesBitmask & scopeCode) != 0;
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getUserEnc() {
        return userEnc;
    }

    public void setUserEnc(int userEnc) {
        this.userEnc = userEnc;
    }

    /**
     * Returns the stored value of the api_key column, which is the hash, not a usable key.
     */
    public String getKey() {
        return apiKey;
    }

    public void setKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public Date getExpirationDate() {
        return expirationDate;
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    public boolean isCreatedByPRO() {
        return isCreatedByPRO;
    }

    public void setCreatedByPRO(boolean createdByPRO) {
        this.isCreatedByPRO = createdByPRO;
    }

    public int getAuthorizedScopesBitmask() {
        return authorizedScopesBitmask;
    }

    public void setAuthorizedScopesBitmask(int authorizedScopesBitmask) {
        this.authorizedScopesBitmask = authorizedScopesBitmask;
    }
}
