// Stand-in for the host's (BI server's) persistence service: Hibernate 5.6 over the repository database.
package bof.repository;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import javax.sql.DataSource;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.Transaction;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.cfg.AvailableSettings;
import org.hibernate.cfg.Configuration;

/**
 * The session factory is built on first use, after the module registered its classes; the schema belongs to
 * the upgrade tasks, so Hibernate creates nothing.
 */
public class DAOModule implements IDAOModule {

	private static final Logger log = Logger.getLogger(DAOModule.class);

	private final DataSource dataSource;

	private final List<Class<?>> classes = new ArrayList<Class<?>>();

	private SessionFactory sessionFactory;

	public DAOModule(DataSource dataSource) {
		this.dataSource = dataSource;
	}

	public synchronized void addPOJOClass(Class<?> pojoClass) {
		if (!classes.contains(pojoClass)) {
			classes.add(pojoClass);
			close();
		}
	}

	public <R> R execute(Function<Session, R> work) {
		try (Session session = getSessionFactory().openSession()) {
			Transaction tx = session.beginTransaction();
			try {
				R result = work.apply(session);
				tx.commit();
				return result;
			} catch (RuntimeException e) {
				if (tx.isActive()) {
					tx.rollback();
				}
				throw e;
			}
		}
	}

	private synchronized SessionFactory getSessionFactory() {
		if (sessionFactory == null) {
			Configuration cfg = new Configuration();
			cfg.setProperty(AvailableSettings.DIALECT, "org.hibernate.dialect.H2Dialect");
			cfg.setProperty(AvailableSettings.HBM2DDL_AUTO, "none");
			for (Class<?> c : classes) {
				cfg.addClass(c);
			}
			sessionFactory = cfg.buildSessionFactory(new StandardServiceRegistryBuilder().applySettings(cfg.getProperties())
					.applySetting(AvailableSettings.DATASOURCE, dataSource).build());
			log.info("Session factory built for " + classes.size() + " classes");
		}
		return sessionFactory;
	}

	/** Closes the session factory; the next call builds it again. */
	public synchronized void close() {
		if (sessionFactory != null) {
			sessionFactory.close();
			sessionFactory = null;
		}
	}
}
