/*
 * Derives cloud version strings from the images a concrete registry service returns.
 */
package com.ixvovex.pro.publishing;

import com.ixvovex.pro.LifecycleBeanWithMessageSupport;

import java.io.IOException;
import java.util.Set;
import java.util.stream.Collectors;

abstract public class AbstractCloudContainerRegistryService extends LifecycleBeanWithMessageSupport implements CloudContainerRegistryService {
    @Override
    public Set<String> getCloudIxvovexVersions() throws IOException {
        // Collecting into a Set drops duplicates when several images map to the same version
        // string.
        return getCloudImages().stream().map(image -> image.toCloudVersionString()).collect(Collectors.toSet());
    }

    @Override
    public int getPhase() {
        return 0;
    }
}
