package com.ixvovex.pro.data.dao.impl;

import com.ixvovex.pro.data.dao.IGenericDao;
import com.ixvovex.pro.data.i18n.MessageSupport.Message;
import com.ixvovex.pro.exceptions.DaoException;

import jakarta.persistence.EntityManager;
import jakarta.persistence.PersistenceContext;
import jakarta.persistence.TypedQuery;

import java.lang.reflect.ParameterizedType;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * Base of the DAO implementations. The JPA entity name of T must be its simple class name, since
 * queries are built from type.getSimpleName().
 */
public abstract class GenericDao<T> implements IGenericDao<T> {

    @PersistenceContext
    protected EntityManager em;

    protected Class<T> type;

    /**
     * Takes T from the type argument given to GenericDao by the subclass (also when called for a
     * subclass of that, e.g. a CGLIB proxy).
     */
    @SuppressWarnings("unchecked")
    protected GenericDao() {
        // Walks up from the runtime class to the first class declared as GenericDao<X>, e.g. one
        // step up from a proxy of SessionResourceDaoImpl.
        Class<?> clazz = getClass();
        // A subclass that extends GenericDao without a type argument reaches Object and then fails
        // with NullPointerException; use the Class constructor instead.
        while (!(clazz.getGenericSuperclass() instanceof ParameterizedType parameterized
                && parameterized.getRawType() == GenericDao.class)) {
            clazz = clazz.getSuperclass();
        }
        // X must be a concrete class; a type variable here fails the cast.
        type = (Class<T>) ((ParameterizedType) clazz.getGenericSuperclass()).getActualTypeArguments()[0];
    }

    /**
     * For subclasses that are themselves generic and cannot name T in their superclass.
     */
    protected GenericDao(Class<T> type) {
        this.type = type;
    }

    /**
     * Counts the entities whose attributes equal the values of the map (attribute name to value);
     * an empty map counts all.
     */
    @Override
    public long countAll(Map<String, Object> params) {
        // Map keys are entity attribute names written into JPQL; values are bound as p0, p1, ...
        // in map order. Example: {accountId=7, name="x"} gives "SELECT COUNT(e) FROM
        // SessionResource e WHERE e.accountId = :p0 AND e.name = :p1".
        StringBuilder queryString = new StringBuilder("SELECT COUNT(e) FROM " + type.getSimpleName() + " e");
        List<Object> values = new ArrayList<>();
        if (params != null) {
            for (Map.Entry<String, Object> param : params.entrySet()) {
                queryString.append(values.isEmpty() ? " WHERE " : " AND ")
                        .append("e.").append(param.getKey()).append(" = :p").append(values.size());
                // A null value compares as unknown in SQL, so it matches no row.
                values.add(param.getValue());
            }
        }
        TypedQuery<Long> query = em.createQuery(queryString.toString(), Long.class);
        for (int i = 0; i < values.size(); i++) {
            query.setParameter("p" + i, values.get(i));
        }
        return query.getSingleResult();
    }

    @Override
    public List<T> getAll() {
        // No ORDER BY, so the order depends on the database.
        return em.createQuery("FROM " + type.getSimpleName(), type).getResultList();
    }

    /**
     * Persists and flushes, so constraint violations are thrown here (as the JPA/Hibernate
     * runtime exceptions) rather than at commit.
     */
    @Override
    public T create(T data) throws DaoException {
        // data becomes the managed instance; generated ids are set on it by the time flush
        // returns.
        em.persist(data);
        em.flush();
        return data;
    }

    /**
     * Removes the entity with this id; an unknown id does nothing.
     */
    @Override
    public void delete(Object id) {
        T entity = em.find(type, id);
        if (entity != null) {
            em.remove(entity);
        }
    }

    /**
     * @throws DaoException PROMSG_DAO_OBJECTNEXIST when there is no entity with this id, also for a
     *         null id (which em.find would refuse, marking the transaction rollback-only)
     */
    @Override
    public T find(Object id) throws DaoException {
        T entity = id == null ? null : em.find(type, id);
        if (entity == null) {
            throw new DaoException(Message.PROMSG_DAO_OBJECTNEXIST.getCode(), Message.PROMSG_DAO_OBJECTNEXIST,
                    type.getSimpleName(), id);
        }
        return entity;
    }

    /**
     * Merges; callers must go on with the returned instance.
     */
    @Override
    public T update(T data) {
        return em.merge(data);
    }

    /**
     * Empty for no result.
     *
     * @param key describes the lookup in the error message
     * @throws DaoException PROMSG_DAO_MULTOBJECTEXIST for more than one result
     */
    protected Optional<T> getOptional(TypedQuery<T> query, String key) throws DaoException {
        // Loads every match to detect duplicates, so the query should select only a few rows.
        List<T> results = query.getResultList();
        if (results.size() > 1) {
            throw new DaoException(Message.PROMSG_DAO_MULTOBJECTEXIST.getCode(), Message.PROMSG_DAO_MULTOBJECTEXIST,
                    type.getSimpleName(), key);
        }
        return results.stream().findFirst();
    }

    /**
     * @param key describes the lookup in the error message
     * @throws DaoException PROMSG_DAO_OBJECTNEXIST for no result, PROMSG_DAO_MULTOBJECTEXIST for
     *                      more than one
     */
    protected T getSingleResult(TypedQuery<T> query, String key) throws DaoException {
        // The same key text appears in both error messages.
        return getOptional(query, key).orElseThrow(() -> new DaoException(Message.PROMSG_DAO_OBJECTNEXIST.getCode(),
                Message.PROMSG_DAO_OBJECTNEXIST, type.getSimpleName(), key));
    }

    /**
     * "(1, 2, 3)", for " IN " in a query. The collection must not be empty.
     */
    protected String createStringOfNumbersFrom(Collection<? extends Number> numbers) {
        // Example: [1, 2, 3] gives "(1, 2, 3)"; an empty collection would give "()".
        return numbers.stream().map(String::valueOf).collect(Collectors.joining(", ", "(", ")"));
    }

    /**
     * "('a', 'b')", for " IN " in a query; quotes inside a string are doubled. The collection must
     * not be empty.
     */
    protected String createStringFrom(Collection<String> strings) {
        // Example: ["O'Brien", "x"] gives "('O''Brien', 'x')". A null element throws
        // NullPointerException.
        return strings.stream().map(s -> "'" + s.replace("'", "''") + "'").collect(Collectors.joining(", ", "(", ")"));
    }
}
