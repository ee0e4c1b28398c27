/*
 * Limits how many XMLA HTTP connections each data source has open at once. Each data source id
 * maps to a Pool that holds a fair semaphore, sized from the stored connection limit, and the set
 * of connections it has handed out. getConnection takes a permit, waiting at most WAIT_SECONDS,
 * and records the connection; releaseConnection removes it and gives the permit back;
 * closeConnectionPool drops the pool and disconnects whatever it still holds. The pools map is
 * guarded by its own lock, and each Pool's set by that Pool's lock.
 */
package bof.olap;

import bof.olap.meta.OlapDAOFactory;
import bof.olap.meta.OlapDataSource;

import com.tonbeller.jpivot.xmla.XMLA_ConnectionPool;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * The XMLA connections of each data source: at most the data source's maxConnection are open at a
 * time (100 for data sources not stored yet); a request waits up to a minute for a free one.
 */
public class DefaultXMLA_ConnectionPool implements XMLA_ConnectionPool {
	private static final Logger log = Logger.getLogger(DefaultXMLA_ConnectionPool.class);
	private static final int DEFAULT_MAX = 100;
	private static final long WAIT_SECONDS = 60;

	/**
	 * Holds one Pool per data source, created lazily by pool(); closeConnectionPool removes
	 * entries.
	 */
	private final Map<String, Pool> pools = new HashMap<String, Pool>();

	private static class Pool {
		final Semaphore free;
		final Set<HttpURLConnection> open = new HashSet<HttpURLConnection>();

		Pool(int max) {
			// A fair semaphore grants permits to waiting threads in arrival order, so a long queue
			// cannot starve an early caller.
			free = new Semaphore(max, true);
		}
	}

	public HttpURLConnection getConnection(String dsId, URL url) throws IOException {
		Pool pool = pool(dsId);
		try {
			// Returns false after 60 seconds without a permit, which becomes an IOException for
			// the caller.
			if (!pool.free.tryAcquire(WAIT_SECONDS, TimeUnit.SECONDS))
				throw new IOException("No free XMLA connection for data source " + dsId);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that the wait cleared, so code further up still sees the
			// interruption.
			Thread.currentThread().interrupt();
			throw new IOException("Interrupted waiting for an XMLA connection", e);
		}
		HttpURLConnection con;
		try {
			con = (HttpURLConnection) url.openConnection();
		} catch (IOException e) {
			// Gives the permit back when opening fails; otherwise every failed open would
			// permanently shrink the pool by one.
			pool.free.release();
			throw e;
		}
		// The set is changed from several threads (release, close), so every access holds the
		// Pool's lock.
		synchronized (pool) {
			pool.open.add(con);
		}
		return con;
	}

	public void releaseConnection(String dsId, HttpURLConnection connection, boolean ok) {
		// Only a connection marked as failed is disconnected; a successful one is left as it is.
		if (!ok)
			connection.disconnect();
		Pool pool;
		synchronized (pools) {
			pool = pools.get(key(dsId));
		}
		// A connection of a pool closed meanwhile belongs to no pool any more.
		if (pool != null) {
			boolean removed;
			synchronized (pool) {
				removed = pool.open.remove(connection);
			}
			// The permit is returned only if the connection was in the set, so releasing it twice,
			// or releasing one this pool never handed out, cannot push the permit count above the
			// limit.
			if (removed)
				pool.free.release();
		}
	}

	public void closeConnectionPool(String dsId) {
		Pool pool;
		synchronized (pools) {
			// Once the entry is removed, the next getConnection for this id builds a new Pool with
			// a freshly read limit.
			pool = pools.remove(key(dsId));
		}
		if (pool == null)
			return;
		synchronized (pool) {
			for (HttpURLConnection con : pool.open)
				con.disconnect();
			pool.open.clear();
		}
	}

	private Pool pool(String dsId) {
		synchronized (pools) {
			Pool pool = pools.get(key(dsId));
			if (pool == null) {
				// The limit is read once, when the pool is created; a later change to
				// maxConnection takes effect only after closeConnectionPool.
				pool = new Pool(maxConnection(dsId));
				pools.put(key(dsId), pool);
			}
			return pool;
		}
	}

	private static String key(String dsId) {
		return dsId == null ? "" : dsId;
	}

	private static int maxConnection(String dsId) {
		if (dsId == null)
			return DEFAULT_MAX;
		try {
			OlapDataSource ds = OlapDAOFactory.getOlapDataSourceDAO().load(dsId);
			// A missing data source, a limit of zero or less, or a runtime error from the DAO all
			// fall back to DEFAULT_MAX, which is 100.
			if (ds != null && ds.getMaxConnection() > 0)
				return ds.getMaxConnection();
		} catch (RuntimeException e) {
			log.warn("Cannot read the connection limit of data source " + dsId, e);
		}
		return DEFAULT_MAX;
	}
}
