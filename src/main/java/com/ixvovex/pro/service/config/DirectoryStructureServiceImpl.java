/*
 * Builds the server's folder and file paths from two injected properties, the install directory
 * and the data directory, joined with the platform file separator. At startup it makes sure the
 * data, configuration and publishing folders exist. Missing folders are created with rwxr-xr-x
 * permissions, and bean initialization fails when an existing folder is not writable. All data and
 * configuration paths derive from proDataDir; only the component versions file lives under the
 * install directory.
 */
package com.ixvovex.pro.service.config;

import com.ixvovex.pro.common.InjectLogger;
import com.ixvovex.pro.common.files.FileService;
import com.ixvovex.pro.exceptions.ServiceException;

import jakarta.annotation.PostConstruct;
import jakarta.inject.Inject;

import java.io.File;
import java.io.IOException;

import org.slf4j.Logger;
import org.springframework.beans.factory.BeanInitializationException;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

@Component
public class DirectoryStructureServiceImpl implements DirectoryStructureService {


    private static final String SEPARATOR = File.separator;


    /**
     * Resolved from the proInstallDir property; startup fails if that property is undefined,
     * because the placeholder has no default.
     */
    @Value("${proInstallDir}")
    private String proInstallDir;

    @Value("${proDataDir}")
    private String proDataDir;

    @InjectLogger
    Logger logger;

    @Inject
    private FileService fileService;

    /**
     * Data is handled before Publishing, which is its subfolder.
     */
    @PostConstruct
    public void initializeService() throws IOException, ServiceException {
        logger.trace("using proInstallDir: {}, proDataDir {}", proInstallDir, proDataDir);
        createAndCheckPermissions(getDataFolder());
        createAndCheckPermissions(getConfigDir());
        createAndCheckPermissions(getPublishingFolder());
    }

    /**
     * A missing folder is created without a later write check. Only a folder that already exists
     * is tested for write access, and a failure there throws BeanInitializationException, which
     * stops the bean from being created.
     */
    private void createAndCheckPermissions(String dir) throws IOException, ServiceException {
        if (!fileService.fileOrDirectoryExists(dir)) {
            logger.info("Creating directory " + dir);
            fileService.createDirectoryIfNotExists(dir, "rwxr-xr-x");
        } else if (!fileService.canWrite(dir)) {
            String msg = "Do not have write permission in folder " + dir;
            logger.error(msg);
            throw new BeanInitializationException(msg);
        }
    }

    @Override
    public String getProInstallFolder() {
        return proInstallDir;
    }
    @Override
    public String getProDataDir() {
        return proDataDir;
    }

    @Override
    public String getIxvovexConfigFolder() {
        // Example: with proDataDir "/d" on Unix this gives "/d/Config/IXVOVEX".
        return getConfigDir() + SEPARATOR + "IXVOVEX";
    }

    @Override
    public String getPublishingFolder() {
        return getDataFolder() + File.separator + "Publishing";
    }

    @Override
    public String getDataFolder() {
        // Example: proDataDir /d on Unix gives /d/Data, and getPublishingFolder then gives
        // /d/Data/Publishing.
        return proDataDir + SEPARATOR + "Data";
    }

    @Override
    public String getComponentVersionsFilePath() {
        // This is the only path built from the install directory, which VersionServiceImpl reads
        // at startup.
        return getProInstallFolder() + File.separator + "componentVersions.txt";
    }

    @Override
    public String getJmsFolder() {
        return getDataFolder() + SEPARATOR + "jms-broker";
    }

    @Override
    public String getJmsBrokerConfigFilePath() {
        return getConfigDir() + SEPARATOR + "jms-broker.properties";
    }

    @Override
    public String getWebConfigFilePath() {
        return getConfigDir() + SEPARATOR + "IxvovexPROWeb.json";
    }

    /**
     * Root for configuration files, for example /d/Config; the IXVOVEX folder, the broker
     * properties file and the web JSON file all build on it.
     */
    private String getConfigDir() {
        return proDataDir + SEPARATOR + "Config";
    }


}
