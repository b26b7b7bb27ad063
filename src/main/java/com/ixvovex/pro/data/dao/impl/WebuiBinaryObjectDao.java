/*
 * Keeps web UI binary objects under a composite key of text key, project id and user, with the
 * text key lowercased. create, update and delete lowercase the key before delegating to the
 * generic DAO, and the queries lowercase the parameter in the database, so any mix of case reaches
 * the same row. findLike treats keys as slash-separated paths and lists the entries beneath a
 * given key.
 */
package com.ixvovex.pro.data.dao.impl;

import com.ixvovex.pro.data.dao.IWebuiBinaryObjectDao;
import com.ixvovex.pro.data.entities.WebuiBinaryObject;
import com.ixvovex.pro.data.entities.WebuiBinaryObjectPK;
import com.ixvovex.pro.exceptions.DaoException;

import jakarta.persistence.TypedQuery;

import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.springframework.stereotype.Component;

@Component
public class WebuiBinaryObjectDao extends GenericDao<WebuiBinaryObject> implements IWebuiBinaryObjectDao {

    @Override
    public WebuiBinaryObject create(WebuiBinaryObject wbo) throws DaoException {
        //Key is stored lowercase
        wbo.getPk().setKey(StringUtils.lowerCase(wbo.getPk().getKey()));
        return super.create(wbo);
    }

    @Override
    public void delete(String key, int projectId, int userId) {
        WebuiBinaryObjectPK pk = new WebuiBinaryObjectPK();
        pk.setKey(StringUtils.lowerCase(key));
        pk.setProjectId(projectId);
        // The userId argument fills the key's userEnc part, as it does in the queries below.
        pk.setUserEnc(userId);
        super.delete(pk);
    }

    @Override
    public WebuiBinaryObject update(WebuiBinaryObject wbo) {
        //Key is stored lowercase
        wbo.getPk().setKey(StringUtils.lowerCase(wbo.getPk().getKey()));
        return super.update(wbo);
    }

    @Override
    public Optional<WebuiBinaryObject> find(String key, int projectId, int userId) throws DaoException {
        TypedQuery<WebuiBinaryObject> query = em.createQuery(
                "FROM "
                        + type.getSimpleName()
                        + " s WHERE s.pk.key = lower(:key) AND s.pk.projectId = :projectId AND s.pk.userEnc = :userId", type);
        query.setParameter("key", key);
        query.setParameter("projectId", projectId);
        query.setParameter("userId", userId);
        return getOptional(query, key + "/" + projectId + "/" + userId);
    }

    @Override
    public List<WebuiBinaryObject> findLike(String key, int projectId, int userId, boolean recursive) {
        // Keys under the given key only, so a sibling that merely shares its text is not matched.
        String likeKey = key.endsWith("/") ? (key + "%") : (key + "/%");
        if (recursive) {
            // Recursive: every key under the prefix at any depth, so for key "docs" both "docs/a"
            // and "docs/a/b" match.
            TypedQuery<WebuiBinaryObject> query = em.createQuery(
                    "FROM "
                            + type.getSimpleName()
                            + " s WHERE s.pk.projectId = :projectId AND s.pk.userEnc = :userId AND s.pk.key != lower(:key) AND s.pk.key LIKE lower(:likeKey) ",
                    type);
            query.setParameter("projectId", projectId);
            query.setParameter("userId", userId);
            // The != lower(:key) test matters when key ends in a slash: for "docs/", likeKey
            // "docs/%" would also match the stored "docs/" itself.
            query.setParameter("key", key);
            query.setParameter("likeKey", likeKey);
            return query.getResultList();
        } else {
            // Non-recursive adds a NOT LIKE with a second slash: for key "docs" this is
            // "docs/%/%", which keeps "docs/a" but drops "docs/a/b".
            String notLikeKey = key.endsWith("/") ? (key + "%/%") : (key + "/%/%");
            TypedQuery<WebuiBinaryObject> query = em.createQuery(
                    "FROM "
                            + type.getSimpleName()
                            + " s WHERE s.pk.projectId = :projectId AND s.pk.userEnc = :userId AND s.pk.key != lower(:key) AND s.pk.key LIKE lower(:likeKey) AND s.pk.key NOT LIKE lower(:notLikeKey) ",
                    type);
            query.setParameter("projectId", projectId);
            query.setParameter("userId", userId);
            query.setParameter("key", key);
            query.setParameter("likeKey", likeKey);
            query.setParameter("notLikeKey", notLikeKey);
            return query.getResultList();
        }
    }
}
