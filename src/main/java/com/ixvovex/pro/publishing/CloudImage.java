/*
 * Pairs a version with a client runtime and converts it to and from two text forms. The display
 * form is space-separated and shows the runtime prettified by ClientSetupHelperCloud. The tag form
 * is hyphen-separated and keeps the runtime raw. equals and hashCode cover both fields, so
 * instances can be looked up in sets.
 */
package com.ixvovex.pro.publishing;

import java.util.Objects;

/**
 * Pairs an IXVOVEX version with an optional client runtime; an empty runtime means none, and both
 * fields must be non-null for equals and toCloudVersionString.
 */
public class CloudImage {

  public String version;
  public String clientRuntime;

  public CloudImage(String version, String clientRuntime) {
    this.version = version;
    this.clientRuntime = clientRuntime;
  }

  /**
   * With an empty runtime the display string is just the version. Otherwise the prettified runtime
   * follows after one space, which is the separator that fromCloudVersionString splits on.
   */
  public String toCloudVersionString() {
    if (this.clientRuntime.isEmpty()) {
      return version;
    }

    return version + " " + ClientSetupHelperCloud.pretifyClientRuntime(this.clientRuntime);
  }

  /**
   * Only the first two space-separated pieces are used, so a prettified runtime that itself
   * contains a space is cut at that space. The second piece is turned back into the raw runtime
   * form.
   */
  public static CloudImage fromCloudVersionString(String cloudString) {
    if (cloudString.contains(" ")) {
      String[] parts = cloudString.split(" ");
      return new CloudImage(parts[0], ClientSetupHelperCloud.depretifyClientRuntime(parts[1]));
    }

    return new CloudImage(cloudString, "");
  }

  /**
   * For example, "2.1-vc143" gives version "2.1" and runtime "vc143", while "2.1" gives runtime
   * "". With more hyphens, only the first two pieces are kept.
   */
  public static CloudImage fromTag(String tag) {
    if (tag.contains("-")) {
      String[] parts = tag.split("-");
      return new CloudImage(parts[0], parts[1]);
    }

    return new CloudImage(tag, "");
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    CloudImage ci = (CloudImage) o;

    return this.version.equals(ci.version) && this.clientRuntime.equals(ci.clientRuntime);
  }

  @Override
  public int hashCode() {
    // Objects.hashCode treats a null field as 0, and the hash covers the same two fields as
    // equals.
    int hash = 5;
    hash = 61 * hash + Objects.hashCode(this.version);
    hash = 61 * hash + Objects.hashCode(this.clientRuntime);
    return hash;
  }
}
