package com.ixvovex.pro.data.dao;

import com.ixvovex.pro.data.entities.WebuiBinaryObject;
import com.ixvovex.pro.exceptions.DaoException;

import java.util.List;
import java.util.Optional;

public interface IWebuiBinaryObjectDao extends IGenericDao<WebuiBinaryObject> {

    /**
     * The value stored under the key for one app (projectId) and one user.
     */
    Optional<WebuiBinaryObject> find(String key, int projectId, int userId) throws DaoException;

    /**
     * The values under the key: its direct children, or with recursive all its descendants.
     */
    List<WebuiBinaryObject> findLike(String key, int projectId, int userId, boolean recursive);

    void delete(String key, int projectId, int userId);
}
