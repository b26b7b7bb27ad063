package com.ixvovex.pro.data.dao;

import com.ixvovex.pro.data.entities.WebuiBinaryObject;
import com.ixvovex.pro.exceptions.DaoException;

import java.util.List;
import java.util.Optional;

public interface IWebuiBinaryObjectDao extends IGenericDao<WebuiBinaryObject> {

    /**
     * Scope and type are packed into one integer, and appId limits results to one app.
     */
    Optional<WebuiBinaryObject> find(String appName, int scopeAndType, int appId) throws DaoException;

    /**
     * likeOperand is used as a LIKE pattern; the flag can leave out encrypted objects.
     */
    List<WebuiBinaryObject> findLike(String likeOperand, int scopeAndType, int appId, boolean skipEncrytedObjects);

    void delete(String name, int appId, int scope);
}
