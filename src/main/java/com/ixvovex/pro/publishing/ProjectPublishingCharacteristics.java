/*
 * Carries the settings applied when a project is published: an IXVOVEX version id, a description,
 * key/value attributes and an authorization list. The constructor sets all four, and each has a
 * plain getter and setter. Nothing is validated or copied. The lists are held by reference, so
 * changes made to them by a caller show through the getters.
 */
package com.ixvovex.pro.publishing;

import com.ixvovex.pro.armi.server.KeyValuePair;
import com.ixvovex.pro.authentication.data.EntityAuthorizationList;

import java.util.List;

/**
 * POJO used when publishing
 *
 */
public class ProjectPublishingCharacteristics {
  private String ixvovexVersionId;
  private String description;
  private List<KeyValuePair> attributes;
  private EntityAuthorizationList authorizationList;

  /**
   * No argument is checked, so null values are stored and later returned unchanged.
   */
  public ProjectPublishingCharacteristics(String ixvovexVersionId, String description,
                                          List<KeyValuePair> attributes, EntityAuthorizationList authorizationList) {
      this.ixvovexVersionId = ixvovexVersionId;
      this.description = description;
      this.attributes = attributes;
      this.authorizationList = authorizationList;
  }

    public String getIxvovexVersionId() {
        return ixvovexVersionId;
    }

    public void setIxvovexVersionId(String ixvovexVersionId) {
        this.ixvovexVersionId = ixvovexVersionId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<KeyValuePair> getAttributes() {
        return attributes;
    }

    public void setAttributes(List<KeyValuePair> attributes) {
        this.attributes = attributes;
    }

    public EntityAuthorizationList getAuthorizationList() {
        return authorizationList;
    }

    public void setAuthorizationList(EntityAuthorizationList authorizationList) {
        this.authorizationList = authorizationList;
    }
}
