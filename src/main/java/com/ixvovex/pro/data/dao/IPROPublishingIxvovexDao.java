/*
 * Publishing entries looked up by name or service name, with an existence check and a list of
 * entries with empty object versions.
 */
package com.ixvovex.pro.data.dao;

import com.ixvovex.pro.data.entities.PROPublishingIxvovex;
import com.ixvovex.pro.exceptions.DaoException;

import java.util.List;

public interface IPROPublishingIxvovexDao extends IGenericDao<PROPublishingIxvovex> {

    boolean exists(String fmuName);

    PROPublishingIxvovex getByName(String fmuName) throws DaoException;

    PROPublishingIxvovex getByServiceName(String ixvovexServiceName) throws DaoException;

    List<PROPublishingIxvovex> getAllWithEmptyObjectVersions();
}
