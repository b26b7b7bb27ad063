package com.ixvovex.pro.data.dao;

import com.ixvovex.pro.data.entities.PROPublishingIxvovex;
import com.ixvovex.pro.data.entities.PROPublishingProject;
import com.ixvovex.pro.exceptions.DaoException;

import java.util.List;

/**
 * Projects are identified by name plus tag and belong to a PROPublishingIxvovex entry.
 */
public interface IPROPublishingProjectDao extends IGenericDao<PROPublishingProject> {

    /**
     * Returns true if there exists a PROPublishingProject with the given name
     * and version.
     *
     * @param name    name of the project
     * @param version version of the project
     * @return true if the project exists, or false otherwise.
     */
    boolean exists(String name, String version);

    /**
     * Returns true if there exists a PROPublishingProject with the given name.
     *
     * @param name name of the project
     * @return true if the project exists, or false otherwise.
     */
    boolean exists(String name);

    /**
     * The project of the given name and version.
     */
    PROPublishingProject getProject(String name, String version) throws DaoException;

    PROPublishingProject getProjectWithTags(String name, String version) throws DaoException;

    long countAll(PROPublishingIxvovex ixvovex);

    List<PROPublishingProject> getAll(PROPublishingIxvovex ixvovex);

    /**
     * Returns a list, so several matches, or none, are possible.
     */
    List<PROPublishingProject> findByNameAndTag(String projectName, String projectTag);

}
