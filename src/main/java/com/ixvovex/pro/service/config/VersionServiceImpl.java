/*
 * Loads the suite version at startup from the component versions file whose path
 * DirectoryStructureService provides, then serves it from the loaded properties. A missing file is
 * tolerated. A file that cannot be read, or one without the suiteVersion key, stops bean
 * initialization.
 */
package com.ixvovex.pro.service.config;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.stereotype.Component;

@Component
public class VersionServiceImpl implements VersionService {

    private static final String PROPERTY_SUITE_VERSION = "suiteVersion";

    /**
     * Filled once in postConstruct and only read afterwards.
     */
    private final Properties properties = new Properties();

    @Inject
    private DirectoryStructureService directoryStructureService;


    @PostConstruct
    public void postConstruct() {

        File versionsFile = new File(directoryStructureService.getComponentVersionsFilePath());
        if (versionsFile.exists()) {
            try (FileInputStream fis = new FileInputStream(versionsFile)) {
                properties.load(fis);
            } catch (Exception e) {
                // Any read failure, including I/O errors and malformed escapes that make
                // Properties.load throw, is wrapped so that the bean fails to initialize.
                throw new BeanInitializationException("Could not read versions file " + versionsFile, e);
            }

            if (!properties.containsKey(PROPERTY_SUITE_VERSION)) {
                throw new BeanInitializationException("Could not find property " + PROPERTY_SUITE_VERSION + " in versions file " + versionsFile);
            }
        }

    }

    @Override
    public String getProSuiteVersion() {
        // Returns null when the versions file did not exist at startup, because nothing was
        // loaded.
        return properties.getProperty(PROPERTY_SUITE_VERSION);
    }

}
