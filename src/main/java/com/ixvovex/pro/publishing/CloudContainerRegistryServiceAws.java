/*
 * Lists every tagged image in the ECR repository "private/ixvovex" and turns each tag into a
 * CloudImage. It uses the shared ECR client from ServiceHolderAws. The loop walks the paginated
 * listing until AWS stops returning a continuation token.
 */
package com.ixvovex.pro.publishing;

import com.ixvovex.pro.service.aws.ServiceHolderAws;
import com.amazonaws.services.ecr.model.ListImagesFilter;
import com.amazonaws.services.ecr.model.ListImagesRequest;
import com.amazonaws.services.ecr.model.ListImagesResult;
import com.amazonaws.services.ecr.model.TagStatus;

import java.util.HashSet;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;

import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;

@Component
@Profile("AWS")
public class CloudContainerRegistryServiceAws extends AbstractCloudContainerRegistryService {

    @Inject
    private ServiceHolderAws cloudServiceHolder;

    @Override
    public Set<CloudImage> getCloudImages() {
        final Set<CloudImage> images = new HashSet<>();
        // A null token asks for the first page.
        String nextToken = null;
        do {
            final ListImagesRequest request = new ListImagesRequest()
                    .withRepositoryName("private/ixvovex")
                    .withFilter(new ListImagesFilter().withTagStatus(TagStatus.TAGGED))
                    .withNextToken(nextToken);
            final ListImagesResult listImagesResult = cloudServiceHolder.getAwsEcrClient().listImages(request);

            // Collecting into the outer HashSet merges images that turn up on several pages or map
            // to equal CloudImage values.
            images.addAll(listImagesResult.getImageIds()
                    .stream()
                    .map(id -> CloudImage.fromTag(id.getImageTag()))
                    .collect(Collectors.toSet()));
            // A null next token means the last page was read and ends the loop.
            nextToken = listImagesResult.getNextToken();
        } while (nextToken != null);

        return images;
    }
}
