/* Stand-in for the maker's ARMI remote-call layer (not served by any registry): the wire and record codec. */
package com.ixvovex.armi;

import java.lang.invoke.MethodType;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tagged binary values in a little-endian buffer: null, primitives and boxes, String, byte[], arrays, List,
 * Set, Map, enums, Date, structs (class name + public non-static fields of the nearest public class, itself
 * or a superclass, with a public no-arg constructor) and remote references. An object that implements IObject (any remote interface) or
 * ISkeletonObject travels as a reference: its id on the sending core plus its remote interface names.
 * Without a connection (records) references are refused.
 */
final class Codec {
	private static final byte NULL = 0, TRUE = 1, FALSE = 2, BYTE = 3, SHORT = 4, CHAR = 5, INT = 6, LONG = 7,
			FLOAT = 8, DOUBLE = 9, STRING = 10, BYTES = 11, ARRAY = 12, LIST = 13, SET = 14, MAP = 15, ENUM = 16,
			DATE = 17, STRUCT = 18, REF = 19, BACKREF = 20;
	private static final int MAX_DEPTH = 64;
	private static final Map<String, Class<?>> PRIMITIVES = Map.of("boolean", boolean.class, "byte", byte.class,
			"short", short.class, "char", char.class, "int", int.class, "long", long.class, "float", float.class,
			"double", double.class);
	private static final Map<Class<?>, Map<String, Field>> FIELDS = new ConcurrentHashMap<>();
	private static final Map<Class<?>, List<Class<?>>> INTERFACES = new ConcurrentHashMap<>();
	private static final Map<Class<?>, Optional<Class<?>>> STUBS = new ConcurrentHashMap<>();

	private final Conn conn;
	private final ClassLoader loader;
	ByteBuffer b;

	/** A writer. */
	Codec(Conn conn, ClassLoader loader) {
		this.conn = conn;
		this.loader = loader;
		this.b = ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN);
	}

	/** A reader of the buffer from its position, in the buffer's byte order. */
	Codec(Conn conn, ClassLoader loader, ByteBuffer buffer) {
		this.conn = conn;
		this.loader = loader;
		this.b = buffer;
	}

	ByteBuffer toBuffer() {
		return b.flip();
	}

	// ---- writing

	ByteBuffer room(int n) {
		if (b.remaining() < n) {
			ByteBuffer bigger = ByteBuffer.allocate(Math.max(b.capacity() * 2, b.position() + n)).order(b.order());
			bigger.put(b.flip());
			b = bigger;
		}
		return b;
	}

	private void str(String s) {
		blob(s.getBytes(StandardCharsets.UTF_8));
	}

	private void blob(byte[] a) {
		room(4 + a.length).putInt(a.length).put(a);
	}

	void write(Object v) {
		write(v, 0);
	}

	private void write(Object v, int depth) {
		if (depth > MAX_DEPTH) {
			throw new IllegalArgumentException("ARMI: object graph too deep (a cycle?)");
		}
		if (v == null) {
			room(1).put(NULL);
		} else if (v instanceof Boolean x) {
			room(1).put(x ? TRUE : FALSE);
		} else if (v instanceof Byte x) {
			room(2).put(BYTE).put(x);
		} else if (v instanceof Short x) {
			room(3).put(SHORT).putShort(x);
		} else if (v instanceof Character x) {
			room(3).put(CHAR).putChar(x);
		} else if (v instanceof Integer x) {
			room(5).put(INT).putInt(x);
		} else if (v instanceof Long x) {
			room(9).put(LONG).putLong(x);
		} else if (v instanceof Float x) {
			room(5).put(FLOAT).putFloat(x);
		} else if (v instanceof Double x) {
			room(9).put(DOUBLE).putDouble(x);
		} else if (v instanceof String x) {
			room(1).put(STRING);
			str(x);
		} else if (v instanceof byte[] x) {
			room(1).put(BYTES);
			blob(x);
		} else if (conn != null && v instanceof IRemoteReference r && r.getRemoteObject() instanceof Conn.Ref ref
				&& ref.conn == conn) {
			room(1).put(BACKREF); // the receiver's own object goes back as itself
			write(ref.target, depth + 1);
		} else if (v instanceof IObject || v instanceof ISkeletonObject) {
			if (conn == null) {
				throw new IllegalArgumentException("ARMI: a remote reference cannot be stored in a record: " + v.getClass().getName());
			}
			List<Class<?>> interfaces = remoteInterfaces(v.getClass());
			room(9).put(REF).putInt(conn.core.export(v, conn)).putInt(interfaces.size());
			interfaces.forEach(i -> str(i.getName()));
		} else if (v instanceof Enum<?> x) {
			room(1).put(ENUM);
			str(x.getDeclaringClass().getName());
			str(x.name());
		} else if (v instanceof Date x) {
			room(9).put(DATE).putLong(x.getTime());
		} else if (v.getClass().isArray()) {
			int n = Array.getLength(v);
			room(1).put(ARRAY);
			str(v.getClass().getComponentType().getName());
			room(4).putInt(n);
			for (int i = 0; i < n; i++) {
				write(Array.get(v, i), depth + 1);
			}
		} else if (v instanceof Map<?, ?> x) {
			room(5).put(MAP).putInt(x.size());
			x.forEach((key, value) -> {
				write(key, depth + 1);
				write(value, depth + 1);
			});
		} else if (v instanceof Collection<?> x) {
			room(5).put(x instanceof Set ? SET : LIST).putInt(x.size());
			x.forEach(e -> write(e, depth + 1));
		} else {
			Class<?> type = v.getClass();
			while (!Modifier.isPublic(type.getModifiers()) || Arrays.stream(type.getConstructors()).noneMatch(c -> c.getParameterCount() == 0)) {
				type = type.getSuperclass();
				if (type == Object.class) {
					throw new IllegalArgumentException("ARMI: cannot marshal " + v.getClass().getName() + " (no public no-arg constructor)");
				}
			}
			Map<String, Field> fields = fields(type);
			room(1).put(STRUCT);
			str(type.getName());
			room(4).putInt(fields.size());
			for (Field f : fields.values()) {
				str(f.getName());
				try {
					write(f.get(v), depth + 1);
				} catch (IllegalAccessException e) {
					throw new IllegalArgumentException("ARMI: cannot read " + f, e);
				}
			}
		}
	}

	// ---- reading

	private int count() {
		int n = b.getInt();
		if (n < 0 || n > b.remaining()) {
			throw new IllegalArgumentException("ARMI: corrupt data (count " + n + ")");
		}
		return n;
	}

	private byte[] blob() {
		byte[] a = new byte[count()];
		b.get(a);
		return a;
	}

	private String str() {
		return new String(blob(), StandardCharsets.UTF_8);
	}

	private Class<?> type(String name) {
		Class<?> p = PRIMITIVES.get(name);
		try {
			return p != null ? p : Class.forName(name, false, loader);
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException("ARMI: unknown class " + name, e);
		}
	}

	Object read() {
		byte tag = b.get();
		switch (tag) {
		case NULL: return null;
		case TRUE: return true;
		case FALSE: return false;
		case BYTE: return b.get();
		case SHORT: return b.getShort();
		case CHAR: return b.getChar();
		case INT: return b.getInt();
		case LONG: return b.getLong();
		case FLOAT: return b.getFloat();
		case DOUBLE: return b.getDouble();
		case STRING: return str();
		case BYTES: return blob();
		case DATE: return new Date(b.getLong());
		case ARRAY: {
			Class<?> component = type(str());
			int n = count();
			Object a = Array.newInstance(component, n);
			for (int i = 0; i < n; i++) {
				Array.set(a, i, coerce(read(), component));
			}
			return a;
		}
		case LIST:
		case SET: {
			int n = count();
			Collection<Object> c = tag == LIST ? new ArrayList<>(n) : new LinkedHashSet<>();
			for (int i = 0; i < n; i++) {
				c.add(read());
			}
			return c;
		}
		case MAP: {
			int n = count();
			Map<Object, Object> m = new LinkedHashMap<>();
			for (int i = 0; i < n; i++) {
				m.put(read(), read());
			}
			return m;
		}
		case ENUM: {
			@SuppressWarnings({ "unchecked", "rawtypes" })
			Object e = Enum.valueOf((Class) type(str()), str());
			return e;
		}
		case STRUCT: {
			String name = str();
			if (name.matches("^(java|javax|jdk|sun|com\\.sun)\\..*")) {
				throw new IllegalArgumentException("ARMI: refusing to build " + name);
			}
			try {
				Object o = type(name).getConstructor().newInstance();
				readFields(o);
				return o;
			} catch (ReflectiveOperationException e) {
				throw new IllegalArgumentException("ARMI: cannot build " + name, e);
			}
		}
		case REF: {
			needConnection();
			int id = b.getInt();
			int n = count();
			List<Class<?>> interfaces = new ArrayList<>();
			for (int i = 0; i < n; i++) {
				try {
					Class<?> c = Class.forName(str(), false, loader);
					if (c.isInterface() && IObject.class.isAssignableFrom(c)) {
						interfaces.add(c);
					}
				} catch (ClassNotFoundException e) {
					// an interface this side does not know: leave it out
				}
			}
			return stub(new Conn.Ref(conn, id), interfaces);
		}
		case BACKREF: {
			needConnection();
			Object target = read();
			Object local = conn.core.lookup(target);
			if (local == null) {
				throw new RemoteNullPointerException("ARMI object " + target + " is no longer active");
			}
			return local;
		}
		default:
			throw new IllegalArgumentException("ARMI: corrupt data (tag " + tag + ")");
		}
	}

	private void needConnection() {
		if (conn == null) {
			throw new IllegalArgumentException("ARMI: a record cannot hold remote references");
		}
	}

	/** Reads a stored struct into the given object (ICore.loadRecord). */
	void readInto(Object record) {
		if (b.get() != STRUCT) {
			throw new IllegalArgumentException("ARMI: not a stored record");
		}
		str();
		readFields(record);
	}

	private void readFields(Object o) {
		Map<String, Field> fields = fields(o.getClass());
		int n = count();
		for (int i = 0; i < n; i++) {
			Field f = fields.get(str());
			Object v = read();
			if (f != null && !(v == null && f.getType().isPrimitive())) {
				try {
					f.set(o, coerce(v, f.getType()));
				} catch (IllegalAccessException e) {
					throw new IllegalArgumentException("ARMI: cannot set " + f, e);
				}
			}
		}
	}

	// ---- shared helpers

	/** Whether write sends the value as a struct: an in/out argument that an answer carries back. */
	static boolean isStruct(Object v) {
		return v != null && !(v instanceof Boolean || v instanceof Number || v instanceof Character || v instanceof String
				|| v instanceof byte[] || v instanceof IObject || v instanceof ISkeletonObject || v instanceof IRemoteReference
				|| v instanceof Enum || v instanceof Date || v.getClass().isArray() || v instanceof Map || v instanceof Collection);
	}

	static Map<String, Field> fields(Class<?> c) {
		return FIELDS.computeIfAbsent(c, k -> {
			Map<String, Field> m = new LinkedHashMap<>();
			for (Field f : k.getFields()) {
				if (!Modifier.isStatic(f.getModifiers()) && !Modifier.isTransient(f.getModifiers())) {
					m.putIfAbsent(f.getName(), f);
				}
			}
			return m;
		});
	}

	/** The interfaces extending IObject that a class implements, nearest first. */
	static List<Class<?>> remoteInterfaces(Class<?> c) {
		return INTERFACES.computeIfAbsent(c, k -> {
			Set<Class<?>> all = new LinkedHashSet<>();
			for (Class<?> s = k; s != null; s = s.getSuperclass()) {
				collect(s.getInterfaces(), all);
			}
			all.removeIf(i -> i == IObject.class || !IObject.class.isAssignableFrom(i));
			return List.copyOf(all);
		});
	}

	private static void collect(Class<?>[] interfaces, Set<Class<?>> into) {
		for (Class<?> i : interfaces) {
			if (into.add(i)) {
				collect(i.getInterfaces(), into);
			}
		}
	}

	/**
	 * A local stand-in for a remote object: the generated stub "<package>.<name without leading I>Stub" of
	 * the first interface that has one, else a dynamic proxy of all the interfaces.
	 */
	static Object stub(RemoteObject remote, List<Class<?>> interfaces) {
		for (Class<?> i : interfaces) {
			Optional<Class<?>> stub = STUBS.computeIfAbsent(i, Codec::stubClass);
			if (stub.isPresent()) {
				try {
					return stub.get().getConstructor(RemoteObject.class).newInstance(remote);
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException("ARMI: cannot create " + stub.get().getName(), e);
				}
			}
		}
		Set<Class<?>> all = new LinkedHashSet<>(interfaces);
		all.add(IObject.class);
		all.add(IRemoteReference.class);
		return Proxy.newProxyInstance(IRemoteReference.class.getClassLoader(), all.toArray(new Class<?>[0]),
				(proxy, method, args) -> proxyCall(remote, proxy, method, args == null ? new Object[0] : args));
	}

	private static Optional<Class<?>> stubClass(Class<?> i) {
		String name = i.getName();
		int cut = Math.max(name.lastIndexOf('.'), name.lastIndexOf('$')) + 1;
		String simple = name.substring(cut);
		simple = simple.length() > 1 && simple.startsWith("I") ? simple.substring(1) : simple;
		try {
			Class<?> c = Class.forName(name.substring(0, cut) + simple + "Stub", true, i.getClassLoader());
			return i.isAssignableFrom(c) ? Optional.of(c) : Optional.empty();
		} catch (ClassNotFoundException e) {
			return Optional.empty();
		}
	}

	private static Object proxyCall(RemoteObject remote, Object proxy, Method m, Object[] args) throws Throwable {
		Class<?> declaring = m.getDeclaringClass();
		if (declaring == Object.class) {
			switch (m.getName()) {
			case "equals": return args[0] instanceof IRemoteReference r && remote.equals(r.getRemoteObject());
			case "hashCode": return remote.hashCode();
			default: return "proxy(" + remote + ")";
			}
		}
		if (declaring == IRemoteReference.class) {
			return remote;
		}
		if (declaring == IObject.class && !m.getName().equals("heartbeat")) {
			switch (m.getName()) {
			case "getLocalObjectId": return 0;
			case "refersToSameObject": return args[0] instanceof IRemoteReference r && remote.equals(r.getRemoteObject());
			default: return "";
			}
		}
		return coerce(remote.invoke(m.getName(), args), m.getReturnType());
	}

	/** Adapts a decoded value to a declared parameter, field or return type where a plain cast would fail. */
	static Object coerce(Object v, Class<?> type) {
		if (type == void.class) {
			return null;
		}
		if (v == null) {
			if (!type.isPrimitive()) {
				return null;
			}
			v = type == boolean.class ? (Object) false : type == char.class ? (Object) '\0' : (Object) 0;
		}
		Class<?> boxed = MethodType.methodType(type).wrap().returnType();
		if (boxed.isInstance(v)) {
			return v;
		}
		if (v instanceof Number n) {
			if (boxed == Long.class) return n.longValue();
			if (boxed == Integer.class) return n.intValue();
			if (boxed == Short.class) return n.shortValue();
			if (boxed == Byte.class) return n.byteValue();
			if (boxed == Double.class) return n.doubleValue();
			if (boxed == Float.class) return n.floatValue();
		}
		if (type.isArray() && (v instanceof Collection || v.getClass().isArray())) {
			List<?> items = v instanceof Collection<?> c ? new ArrayList<>(c) : arrayToList(v);
			Object a = Array.newInstance(type.getComponentType(), items.size());
			for (int i = 0; i < items.size(); i++) {
				Array.set(a, i, coerce(items.get(i), type.getComponentType()));
			}
			return a;
		}
		if (v.getClass().isArray() && type.isAssignableFrom(ArrayList.class)) {
			return arrayToList(v);
		}
		if (v instanceof Collection<?> c && type.isAssignableFrom(LinkedHashSet.class)) {
			return new LinkedHashSet<>(c);
		}
		if (v instanceof IRemoteReference r && type.isInterface()) {
			return stub(r.getRemoteObject(), List.of(type));
		}
		return v;
	}

	private static List<Object> arrayToList(Object array) {
		List<Object> list = new ArrayList<>();
		for (int i = 0; i < Array.getLength(array); i++) {
			list.add(Array.get(array, i));
		}
		return list;
	}
}
