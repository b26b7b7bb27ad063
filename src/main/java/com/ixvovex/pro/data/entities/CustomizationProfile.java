package com.ixvovex.pro.data.entities;

import jakarta.persistence.Column;
import jakarta.persistence.Embeddable;

/**
 * Portal customization settings of an account; callers read the public fields.
 */
@Embeddable
public class CustomizationProfile {

    /**
     * Both columns belong to the owning account's row, not to a table of their own.
     */
    @Column(name = "customization_profile")
    public String profileName;

    @Column(name = "can_edit_login_image")
    public boolean canEditLoginImage;

    public CustomizationProfile() {
    }
}
