/*
 * Delegates every EntityManager operation to one wrapped manager, so callers can use it anywhere
 * an EntityManager is expected. There are two additions. transaction hands back the manager's
 * transaction inside a TransactionWrapper, and getTransaction goes through transaction, so the
 * standard accessor never exposes the bare transaction. The class is AutoCloseable, so a
 * try-with-resources block closes the underlying manager on exit. Apart from those two methods,
 * the wrapper keeps no state of its own and makes no checks, so the wrapped manager's rules about
 * open state, active transactions and threads apply unchanged.
 */
package galsavio.tamjb.Persistence;

import java.util.List;
import java.util.Map;

import javax.persistence.EntityGraph;
import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.EntityTransaction;
import javax.persistence.FlushModeType;
import javax.persistence.LockModeType;
import javax.persistence.Query;
import javax.persistence.StoredProcedureQuery;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaDelete;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.CriteriaUpdate;
import javax.persistence.metamodel.Metamodel;

/** Wrap an EntityManager and prettify its use
 *
 */
public final class EntityManagerWrapper implements AutoCloseable, EntityManager
{
    /**
     * The single delegate; every method below forwards to it, and the wrapper keeps no other
     * state.
     */
    private final EntityManager em;

    /**
     * Package-private, so only code in this package can wrap a manager; the manager is used as
     * given, with no null check.
     */
    EntityManagerWrapper(final EntityManager em)
    {
        this.em = em;
    }

    /**
     * Closes the wrapped manager, which lets try-with-resources release it at the end of the
     * block; after this the wrapper is unusable.
     */
    @Override
    public final void close()
    {
        em.close();
    }

    /**
     * Builds a new TransactionWrapper on each call around whatever transaction the manager
     * returns, so two calls give two wrapper objects.
     */
    public final TransactionWrapper transaction()
    {
        return new TransactionWrapper(em.getTransaction());
    }

    @Override
    public final void persist(final Object o)
    {
        em.persist(o);
    }

    @Override
    public final <T> T merge(final T o)
    {
        return em.merge(o);
    }

    @Override
    public final void remove(final Object o)
    {
        em.remove(o);
    }

    @Override
    public final <T> T find(final Class<T> aClass, final Object o)
    {
        return em.find(aClass, o);
    }

    @Override
    public final <T> T find(final Class<T> aClass, final Object o,
                            final Map<String, Object> map)
    {
        return em.find(aClass, o, map);
    }

    @Override
    public final <T> T find(final Class<T> aClass, final Object o,
                            final LockModeType lockModeType)
    {
        return em.find(aClass, o, lockModeType);
    }

    @Override
    public final <T> T find(final Class<T> aClass, final Object o,
                            final LockModeType lockModeType,
                            final Map<String, Object> map)
    {
        return em.find(aClass, o, lockModeType, map);
    }

    @Override
    public final <T> T getReference(final Class<T> aClass, final Object o)
    {
        return em.getReference(aClass, o);
    }

    @Override
    public final void flush()
    {
        em.flush();
    }

    @Override
    public final void setFlushMode(final FlushModeType flushModeType)
    {
        em.setFlushMode(flushModeType);
    }

    @Override
    public final FlushModeType getFlushMode()
    {
        return em.getFlushMode();
    }

    @Override
    public final void lock(final Object o, final LockModeType lockModeType)
    {
        em.lock(o, lockModeType);
    }

    @Override
    public final void lock(final Object o, final LockModeType lockModeType,
                           final Map<String, Object> map)
    {
        em.lock(o, lockModeType, map);
    }

    @Override
    public final void refresh(final Object o)
    {
        em.refresh(o);
    }

    /**
     * Forwards the properties map together with the entity; like the other refresh overloads, it
     * relies on the manager's own checks for a managed entity.
     */
    public final void refresh(final Object o,
                              final Map<String, Object> map)
    {
        em.refresh(o, map);
    }

    @Override
    public final void refresh(final Object o, final LockModeType lockModeType)
    {
        em.refresh(o, lockModeType);
    }

    @Override
    public final void refresh(final Object o, final LockModeType lockModeType,
                              final Map<String, Object> map)
    {
        em.refresh(o, lockModeType, map);
    }

    @Override
    public final void clear()
    {
        em.clear();
    }

    @Override
    public final void detach(final Object o)
    {
        em.detach(o);
    }

    @Override
    public final boolean contains(final Object o)
    {
        return em.contains(o);
    }

    @Override
    public final LockModeType getLockMode(final Object o)
    {
        return em.getLockMode(o);
    }

    @Override
    public final void setProperty(final String s, final Object o)
    {
        em.setProperty(s, o);
    }

    @Override
    public final Map<String, Object> getProperties()
    {
        return em.getProperties();
    }

    @Override
    public final Query createQuery(final String s)
    {
        return em.createQuery(s);
    }

    @Override
    public final <T> TypedQuery<T> createQuery(
            final CriteriaQuery<T> criteriaQuery)
    {
        return em.createQuery(criteriaQuery);
    }

    @Override
    public final Query createQuery(final CriteriaUpdate criteriaUpdate)
    {
        return em.createQuery(criteriaUpdate);
    }

    @Override
    public final Query createQuery(final CriteriaDelete criteriaDelete)
    {
        return em.createQuery(criteriaDelete);
    }

    @Override
    public final <T> TypedQuery<T> createQuery(final String s,
                                               final Class<T> aClass)
    {
        return em.createQuery(s, aClass);
    }

    @Override
    public final Query createNamedQuery(final String s)
    {
        return em.createNamedQuery(s);
    }

    @Override
    public final <T> TypedQuery<T> createNamedQuery(final String s,
                                                    final Class<T> aClass)
    {
        return em.createNamedQuery(s, aClass);
    }

    @Override
    public final Query createNativeQuery(final String s)
    {
        return em.createNativeQuery(s);
    }

    @Override
    public final Query createNativeQuery(final String s, final Class aClass)
    {
        return em.createNativeQuery(s, aClass);
    }

    @Override
    public final Query createNativeQuery(final String s, final String s1)
    {
        return em.createNativeQuery(s, s1);
    }

    @Override
    public final StoredProcedureQuery createNamedStoredProcedureQuery(
            final String s)
    {
        return em.createNamedStoredProcedureQuery(s);
    }

    @Override
    public final StoredProcedureQuery createStoredProcedureQuery(
            final String s)
    {
        return em.createStoredProcedureQuery(s);
    }

    @Override
    public final StoredProcedureQuery createStoredProcedureQuery(
            final String s, final Class... classes)
    {
        return em.createStoredProcedureQuery(s, classes);
    }

    @Override
    public final StoredProcedureQuery createStoredProcedureQuery(
            final String s, final String... strings)
    {
        return em.createStoredProcedureQuery(s, strings);
    }

    @Override
    public final void joinTransaction()
    {
        em.joinTransaction();
    }

    @Override
    public final boolean isJoinedToTransaction()
    {
        return em.isJoinedToTransaction();
    }

    @Override
    public final <T> T unwrap(final Class<T> aClass)
    {
        return em.unwrap(aClass);
    }

    @Override
    public final Object getDelegate()
    {
        return em.getDelegate();
    }

    @Override
    public final boolean isOpen()
    {
        return em.isOpen();
    }

    @Override
    public final EntityManagerFactory getEntityManagerFactory()
    {
        return em.getEntityManagerFactory();
    }

    @Override
    public final CriteriaBuilder getCriteriaBuilder()
    {
        return em.getCriteriaBuilder();
    }

    @Override
    public final Metamodel getMetamodel()
    {
        return em.getMetamodel();
    }

    @Override
    public final <T> EntityGraph<T> createEntityGraph(final Class<T> aClass)
    {
        return em.createEntityGraph(aClass);
    }

    @Override
    public final EntityGraph<?> createEntityGraph(final String s)
    {
        return em.createEntityGraph(s);
    }

    @Override
    public final EntityGraph<?> getEntityGraph(final String s)
    {
        return em.getEntityGraph(s);
    }

    @Override
    public final <T> List<EntityGraph<? super T>> getEntityGraphs(
            final Class<T> aClass)
    {
        return em.getEntityGraphs(aClass);
    }

    /**
     * Returns the TransactionWrapper from transaction, which is allowed because that wrapper is
     * itself an EntityTransaction. Code that asks for the transaction through the plain interface
     * therefore still gets the wrapped form.
     */
    @Override
    public final EntityTransaction getTransaction()
    {
        return transaction();
    }
}
