/*
 * Declares the folder and file paths the server uses for its install, data, configuration,
 * publishing and broker files.
 */
package com.ixvovex.pro.service.config;

public interface DirectoryStructureService {

    String getProInstallFolder();
    String getProDataDir();
    String getIxvovexConfigFolder();
    String getPublishingFolder();
    String getDataFolder();

    String getComponentVersionsFilePath();

    String getJmsFolder();

    String getJmsBrokerConfigFilePath();
    String getWebConfigFilePath();
}
