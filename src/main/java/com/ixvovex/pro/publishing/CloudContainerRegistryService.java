package com.ixvovex.pro.publishing;

import java.io.IOException;
import java.util.Set;

/**
 * Lists the IXVOVEX container images and versions that can be used in the cloud.
 */
public interface CloudContainerRegistryService
{
    Set<CloudImage> getCloudImages() throws IOException;
    Set<String> getCloudIxvovexVersions() throws IOException;
}
