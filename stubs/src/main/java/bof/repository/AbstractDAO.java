// Stand-in for the host's (BI server's) generic DAO: Hibernate, a session per call, detached objects out.
package bof.repository;

import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.hibernate.query.Query;

/**
 * T is the persistent class, taken from the subclass's type arguments; named queries use ?1, ?2 parameters.
 */
public abstract class AbstractDAO<T, ID> {

	private final IDAOModule module;

	private final Class<T> entityClass;

	@SuppressWarnings("unchecked")
	protected AbstractDAO(IDAOModule module) {
		this.module = module;
		Type t = getClass().getGenericSuperclass();
		while (!(t instanceof ParameterizedType)) {
			t = ((Class<?>) t).getGenericSuperclass();
		}
		entityClass = (Class<T>) ((ParameterizedType) t).getActualTypeArguments()[0];
	}

	/** The object of that id, null when absent. */
	public T load(ID id) {
		return id == null ? null : module.execute(s -> s.get(entityClass, (Serializable) id));
	}

	/** Inserts or updates the object and returns its id. */
	public Serializable save(T obj) {
		return module.execute(s -> {
			s.saveOrUpdate(obj);
			return s.getIdentifier(obj);
		});
	}

	public void update(T obj) {
		module.execute(s -> {
			s.update(obj);
			return null;
		});
	}

	public void delete(T obj) {
		module.execute(s -> {
			s.delete(obj);
			return null;
		});
	}

	public void deleteById(ID id) {
		module.execute(s -> {
			T obj = s.get(entityClass, (Serializable) id);
			if (obj != null) {
				s.delete(obj);
			}
			return null;
		});
	}

	/** Deletes each through delete(T), so that subclasses' cascades run. */
	public void deleteAll(Collection<T> objects) {
		for (T obj : new ArrayList<T>(objects)) {
			delete(obj);
		}
	}

	/** The results of a named query, as a list the caller may change. */
	@SuppressWarnings("unchecked")
	protected List<T> findByNamedQuery(String name, Object[] params) {
		return module.execute(s -> new ArrayList<T>(bind(s.getNamedQuery(name), params).list()));
	}

	/** The first result of a named query, null when none. */
	protected Object findByNamedQueryUnique(String name, Object[] params) {
		return module.execute(s -> {
			List<?> list = bind(s.getNamedQuery(name), params).setMaxResults(1).list();
			return list.isEmpty() ? null : list.get(0);
		});
	}

	/** Runs a named update or delete and returns the number of rows. */
	protected int executeNamedQuery(String name, Object[] params) {
		return module.execute(s -> bind(s.getNamedQuery(name), params).executeUpdate());
	}

	@SuppressWarnings("rawtypes")
	private static Query bind(Query query, Object[] params) {
		for (int i = 0; params != null && i < params.length; i++) {
			query.setParameter(i + 1, params[i]);
		}
		return query;
	}
}
