/* Stand-in for the maker's ARMI remote-call layer (not served by any registry): one connection between two cores. */
package com.ixvovex.armi;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.SSLSocket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Symmetric: both peers send requests and answers on the one socket. A frame is a big-endian int length and
 * a little-endian payload: kind, request id, then for a request (target name or object id, method, args) and
 * for an answer a status and the result, then each struct argument as the call left it (null for the
 * others), or the error. Requests are served on the core's dispatcher pool, so a
 * callback that arrives while a call of this side is pending does not block.
 */
final class Conn implements Connection {
	private static final Logger logger = LoggerFactory.getLogger(Conn.class);
	private static final byte REQUEST = 1, ANSWER = 2;
	private static final byte OK = 0, USER = 1, TIMEOUT = 2, GONE = 3;
	private static final int MAX_FRAME = 1 << 30;

	final Core core;
	private final Socket socket;
	private final String peer;
	private final DataOutputStream out;
	private final Map<Integer, CompletableFuture<ByteBuffer>> pending = new ConcurrentHashMap<>();
	private final AtomicInteger nextRequest = new AtomicInteger();
	/** Objects this side exported only because they were sent here: dropped when the connection ends. */
	final Set<Object> exported = Collections.synchronizedSet(Collections.newSetFromMap(new IdentityHashMap<>()));
	private volatile boolean open = true;

	Conn(Core core, Socket socket) throws IOException {
		this.core = core;
		this.socket = socket;
		this.peer = String.valueOf(socket.getRemoteSocketAddress());
		socket.setTcpNoDelay(true);
		socket.setKeepAlive(true);
		if (core.config.socketBufferSize > 0) {
			socket.setSendBufferSize(core.config.socketBufferSize);
			socket.setReceiveBufferSize(core.config.socketBufferSize);
		}
		this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream(), 65_536));
	}

	void start() {
		core.connections.add(this);
		Thread reader = new Thread(this::readLoop, "armi-" + core.config.coreName + "-conn-" + peer);
		reader.setDaemon(true);
		reader.start();
	}

	@Override
	public boolean isOpen() {
		return open;
	}

	void close() {
		synchronized (this) {
			if (!open) {
				return;
			}
			open = false;
		}
		try {
			socket.close();
		} catch (IOException e) {
			// already gone
		}
		pending.values().forEach(f -> f.completeExceptionally(new IOException("connection closed")));
		core.closed(this);
	}

	@Override
	public String toString() {
		return "ARMI connection " + peer;
	}

	private void readLoop() {
		try {
			if (socket instanceof SSLSocket ssl) {
				ssl.setSoTimeout(core.config.sslHandshakeTimeoutMs);
				ssl.startHandshake();
				ssl.setSoTimeout(0);
			}
			DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream(), 65_536));
			while (true) {
				int length = in.readInt();
				if (length < 5 || length > MAX_FRAME) {
					throw new IOException("bad frame length " + length);
				}
				byte[] frame = new byte[length];
				in.readFully(frame);
				ByteBuffer payload = ByteBuffer.wrap(frame).order(ByteOrder.LITTLE_ENDIAN);
				byte kind = payload.get();
				int id = payload.getInt();
				if (kind == REQUEST) {
					core.pool.execute(() -> serve(id, payload));
				} else {
					CompletableFuture<ByteBuffer> answer = pending.remove(id);
					if (answer != null) {
						answer.complete(payload);
					}
				}
			}
		} catch (IOException | RuntimeException e) {
			if (open) {
				logger.debug("{} ended: {}", this, e.toString());
			}
		} finally {
			close();
		}
	}

	private void send(ByteBuffer payload) {
		try {
			synchronized (out) {
				out.writeInt(payload.limit());
				out.write(payload.array(), 0, payload.limit());
				out.flush();
			}
		} catch (IOException e) {
			close();
			throw new ConnectionException(this + " is lost: " + e.getMessage(), e);
		}
	}

	private Codec frame(byte kind, int id) {
		Codec w = new Codec(this, core.loader);
		w.room(5).put(kind).putInt(id);
		return w;
	}

	/** Calls a method of the object that the peer registered under a name (String) or exported with an id (Integer). */
	Object call(Object target, String method, Object[] args) throws TimeOutException, UserException {
		if (!open) {
			throw new ConnectionException(this + " is closed");
		}
		int id = nextRequest.incrementAndGet();
		Codec request = frame(REQUEST, id);
		request.write(target);
		request.write(method);
		Object[] sent = args == null ? new Object[0] : args;
		request.write(sent);
		CompletableFuture<ByteBuffer> answer = new CompletableFuture<>();
		pending.put(id, answer);
		int timeout = core.config.invocationTimeout;
		ByteBuffer reply;
		try {
			send(request.toBuffer());
			reply = timeout > 0 ? answer.get(timeout, TimeUnit.MILLISECONDS) : answer.get();
		} catch (TimeoutException e) {
			throw new TimeOutException("ARMI: no answer to " + target + "." + method + " within " + timeout + " ms");
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new TimeOutException("ARMI: interrupted while waiting for " + target + "." + method);
		} catch (ExecutionException e) {
			throw new ConnectionException(this + " was lost during " + target + "." + method, e.getCause());
		} finally {
			pending.remove(id);
		}
		Codec r = new Codec(this, core.loader, reply);
		byte status = reply.get();
		switch (status) {
		case OK: {
			Object result = r.read();
			for (Object arg : sent) {
				if (Codec.isStruct(arg)) {
					r.readInto(arg); // in/out struct arguments come back filled
				} else {
					r.read();
				}
			}
			return result;
		}
		case USER: throw new UserException(reply.getInt(), (String) r.read());
		case TIMEOUT: throw new TimeOutException((String) r.read());
		default: throw new RemoteNullPointerException((String) r.read());
		}
	}

	private void serve(int id, ByteBuffer payload) {
		Codec answer;
		try {
			Codec r = new Codec(this, core.loader, payload);
			Object target = r.read();
			String method = (String) r.read();
			Object[] args = (Object[]) r.read();
			Object result = core.dispatch(target, method, args);
			answer = frame(ANSWER, id);
			answer.room(1).put(OK);
			answer.write(result);
			for (Object arg : args) {
				answer.write(Codec.isStruct(arg) ? arg : null);
			}
		} catch (Throwable e) {
			answer = frame(ANSWER, id);
			if (e instanceof UserException u) {
				answer.room(5).put(USER).putInt(u.getErrorCode());
			} else if (e instanceof TimeOutException) {
				answer.room(1).put(TIMEOUT);
			} else if (e instanceof RemoteNullPointerException) {
				answer.room(1).put(GONE);
			} else {
				logger.warn("ARMI call from {} failed", peer, e);
				answer.room(5).put(USER).putInt(-1);
			}
			boolean plain = e instanceof UserException || e instanceof TimeOutException || e instanceof RemoteNullPointerException;
			answer.write(plain ? e.getMessage() : e.getClass().getSimpleName() + ": " + e.getMessage());
		}
		try {
			send(answer.toBuffer());
		} catch (ConnectionException e) {
			// the caller has gone
		}
	}

	/** The RemoteObject of stubs and proxies: the peer's object by name or id, reached over this connection. */
	static final class Ref implements RemoteObject {
		final Conn conn;
		final Object target;

		Ref(Conn conn, Object target) {
			this.conn = conn;
			this.target = target;
		}

		@Override
		public Connection getConnection() {
			return conn;
		}

		@Override
		public Object invoke(String method, Object... args) throws TimeOutException, UserException {
			return conn.call(target, method, args);
		}

		@Override
		public boolean equals(Object o) {
			return o instanceof Ref r && r.conn == conn && r.target.equals(target);
		}

		@Override
		public int hashCode() {
			return System.identityHashCode(conn) * 31 + target.hashCode();
		}

		@Override
		public String toString() {
			return target + " via " + conn;
		}
	}
}
