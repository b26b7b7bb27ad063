/* Stand-in for the maker's ARMI remote-call layer (not served by any registry): the core behind ARMI.createInstance(). */
package com.ixvovex.armi;

import com.ixvovex.net4j.ssl.SSLOptions;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the active objects (each with an id), the registered names, the TCP/SSL listeners, the open
 * connections and the dispatcher pool. A call may reach an object by registered name (it must also be
 * active) or by id; it runs a method of the generated skeleton class or of a remote interface, matched by
 * name and argument count.
 */
final class Core implements ICore, IObjectRegistrar {
	private static final Logger logger = LoggerFactory.getLogger(Core.class);
	private static final Map<Class<?>, List<Method>> METHODS = new ConcurrentHashMap<>();

	final StandardConfig config;
	final ClassLoader loader;
	final ThreadPoolExecutor pool;
	final Set<Conn> connections = ConcurrentHashMap.newKeySet();
	private final Map<String, ISkeletonObject> registered = new ConcurrentHashMap<>();
	private final Map<Integer, Object> objects = new ConcurrentHashMap<>();
	private final Map<Object, Integer> ids = new IdentityHashMap<>();
	private final AtomicInteger nextId = new AtomicInteger();
	private final List<ServerSocket> listeners = new CopyOnWriteArrayList<>();

	Core(StandardConfig config) {
		this.config = config;
		ClassLoader context = Thread.currentThread().getContextClassLoader();
		this.loader = context != null ? context : Core.class.getClassLoader();
		AtomicInteger threads = new AtomicInteger();
		this.pool = new ThreadPoolExecutor(Math.max(1, config.dispatcherThreads), Integer.MAX_VALUE, 60, TimeUnit.SECONDS,
				new SynchronousQueue<>(), r -> {
					Thread t = new Thread(r, "armi-" + config.coreName + "-dispatch-" + threads.incrementAndGet());
					t.setDaemon(true);
					t.setContextClassLoader(loader);
					return t;
				});
	}

	// ---- objects

	@Override
	public IObjectRegistrar getObjectRegistrar() {
		return this;
	}

	@Override
	public void registerObject(String name, ISkeletonObject object) {
		registered.put(name, object);
	}

	@Override
	public void unregisterObject(String name) {
		registered.remove(name);
	}

	@Override
	public void activate(ISkeletonObject object) {
		export(object, null);
		connections.forEach(c -> c.exported.remove(object)); // now active until deactivated
		if (object instanceof Skeleton skeleton) {
			skeleton.setCore(this);
		}
	}

	/** Callers of its id get RemoteNullPointerException from now on; a skeleton's getCore() becomes null. */
	@Override
	public void deactivate(ISkeletonObject object) {
		drop(object);
		if (object instanceof Skeleton skeleton && skeleton.getCore() == this) {
			skeleton.setCore(null);
		}
	}

	/** The id of a local object that is sent to a peer; an object not yet active stays active while that connection lasts. */
	int export(Object object, Conn conn) {
		synchronized (ids) {
			Integer id = ids.get(object);
			if (id == null) {
				id = nextId.incrementAndGet();
				ids.put(object, id);
				objects.put(id, object);
				if (conn != null) {
					conn.exported.add(object);
				}
			}
			return id;
		}
	}

	private void drop(Object object) {
		synchronized (ids) {
			Integer id = ids.remove(object);
			if (id != null) {
				objects.remove(id);
			}
		}
	}

	/** The active object for a registered name or an object id, else null. */
	Object lookup(Object target) {
		if (target instanceof Integer id) {
			return objects.get(id);
		}
		Object object = registered.get(String.valueOf(target));
		synchronized (ids) {
			return object != null && ids.containsKey(object) ? object : null;
		}
	}

	void closed(Conn conn) {
		connections.remove(conn);
		List<Object> exported;
		synchronized (conn.exported) {
			exported = new ArrayList<>(conn.exported);
			conn.exported.clear();
		}
		exported.forEach(this::drop);
	}

	// ---- calls

	Object dispatch(Object target, String method, Object[] args) throws Throwable {
		Object object = lookup(target);
		if (object == null) {
			throw new RemoteNullPointerException("ARMI object " + target + " is not active");
		}
		Method m = null;
		for (Method candidate : remoteMethods(object.getClass())) {
			if (candidate.getName().equals(method) && candidate.getParameterCount() == args.length) {
				m = candidate;
				break;
			}
		}
		if (m == null) {
			if (method.equals("heartbeat") && args.length == 0) {
				return null;
			}
			throw new UserException(-1, "ARMI object " + target + " has no method " + method + " with " + args.length + " arguments");
		}
		Object[] actual = new Object[args.length];
		for (int i = 0; i < args.length; i++) {
			actual[i] = Codec.coerce(args[i], m.getParameterTypes()[i]);
		}
		StandardEventLogger eventLogger = object instanceof Skeleton s ? s.getLogger() : null;
		Instant begin = Instant.now();
		long start = System.nanoTime();
		Object result = null;
		Throwable error = null;
		try {
			result = m.invoke(object, actual);
			return result;
		} catch (Throwable e) {
			error = e instanceof InvocationTargetException ite ? ite.getCause() : e;
			throw error;
		} finally {
			if (eventLogger != null && eventLogger.getAppender() != null) {
				String message = error == null ? "" : error.getMessage() != null ? error.getMessage() : error.getClass().getName();
				try {
					eventLogger.getAppender().append(new StandardLogEvent(eventLogger.getObjectName(), method, begin,
							Duration.ofNanos(System.nanoTime() - start), args, result, message));
				} catch (RuntimeException e) {
					logger.warn("ARMI event appender failed", e);
				}
			}
		}
	}

	/**
	 * What a peer may call: the methods declared by the generated skeleton (the class right below Skeleton)
	 * and those of the remote interfaces; for other objects, the public methods their class declares.
	 */
	private static List<Method> remoteMethods(Class<?> c) {
		return METHODS.computeIfAbsent(c, k -> {
			List<Method> list = new ArrayList<>();
			for (Class<?> s = k; s != null; s = s.getSuperclass()) {
				if (s.getSuperclass() == Skeleton.class) {
					addPublic(s.getDeclaredMethods(), list);
				}
			}
			Codec.remoteInterfaces(k).forEach(i -> addPublic(i.getMethods(), list));
			if (list.isEmpty()) {
				addPublic(k.getDeclaredMethods(), list);
			}
			list.forEach(Method::trySetAccessible);
			return list;
		});
	}

	private static void addPublic(Method[] methods, List<Method> into) {
		for (Method m : methods) {
			if (Modifier.isPublic(m.getModifiers()) && !Modifier.isStatic(m.getModifiers()) && !m.isSynthetic()) {
				into.add(m);
			}
		}
	}

	// ---- network

	/** "tcp://host:port" or "tcp://:port" (all interfaces). */
	static InetSocketAddress address(String uri) {
		if (uri == null || !uri.startsWith("tcp://")) {
			throw new IllegalArgumentException("ARMI: unsupported uri " + uri);
		}
		String hostPort = uri.substring(6).replaceFirst("/.*$", "");
		int colon = hostPort.lastIndexOf(':');
		if (colon < 0) {
			throw new IllegalArgumentException("ARMI: no port in " + uri);
		}
		String host = hostPort.substring(0, colon).replace("[", "").replace("]", "");
		int port = Integer.parseInt(hostPort.substring(colon + 1));
		return host.isEmpty() || host.equals("*") ? new InetSocketAddress(port) : new InetSocketAddress(host, port);
	}

	@Override
	public void startListenService(String uri, String options) throws UserException {
		ServerSocket server;
		try {
			SSLOptions ssl = SSLOptions.parse(options);
			server = ssl == null ? new ServerSocket() : ssl.createSSLContext().getServerSocketFactory().createServerSocket();
			server.setReuseAddress(true);
			if (config.socketBufferSize > 0) {
				server.setReceiveBufferSize(config.socketBufferSize);
			}
			server.bind(address(uri), 128);
		} catch (IOException | GeneralSecurityException | RuntimeException e) {
			throw new UserException(-1, "ARMI: cannot listen on " + uri + ": " + e.getMessage(), e);
		}
		listeners.add(server);
		Thread acceptor = new Thread(() -> {
			while (!server.isClosed()) {
				try {
					Socket socket = server.accept();
					new Conn(this, socket).start();
				} catch (IOException e) {
					if (!server.isClosed()) {
						logger.warn("ARMI accept on {} failed: {}", uri, e.toString());
					}
				}
			}
		}, "armi-" + config.coreName + "-listen-" + uri);
		acceptor.setDaemon(true);
		acceptor.start();
	}

	Conn connect(String uri, String options) {
		InetSocketAddress address = address(uri);
		if (address.getAddress() != null && address.getAddress().isAnyLocalAddress()) {
			address = new InetSocketAddress(InetAddress.getLoopbackAddress(), address.getPort());
		}
		Socket socket = null;
		try {
			SSLOptions ssl = SSLOptions.parse(options);
			socket = ssl == null ? new Socket() : ssl.createSSLContext().getSocketFactory().createSocket();
			socket.connect(address, config.connectTimeout);
			Conn conn = new Conn(this, socket);
			conn.start();
			return conn;
		} catch (IOException | GeneralSecurityException e) {
			try {
				if (socket != null) {
					socket.close();
				}
			} catch (IOException ignored) {
				// nothing more to do
			}
			throw new ConnectionException("ARMI: cannot connect to " + uri + ": " + e.getMessage(), e);
		}
	}

	@Override
	public void shutdown() {
		for (ServerSocket server : listeners) {
			try {
				server.close();
			} catch (IOException e) {
				// closing anyway
			}
		}
		listeners.clear();
		new ArrayList<>(connections).forEach(Conn::close);
		pool.shutdown();
	}

	// ---- records

	@Override
	public ByteBuffer storeRecord(Object record, String encoding) {
		binary(encoding);
		Codec w = new Codec(null, loader);
		w.write(record);
		return w.toBuffer();
	}

	@Override
	public void loadRecord(Object record, ByteBuffer buffer, String encoding) {
		binary(encoding);
		new Codec(null, loader, buffer).readInto(record);
	}

	private static void binary(String encoding) {
		if (!"binary".equals(encoding)) {
			throw new IllegalArgumentException("ARMI: unsupported record encoding " + encoding);
		}
	}
}
