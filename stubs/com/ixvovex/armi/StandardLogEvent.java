/* Stand-in for the maker's ARMI remote-call layer (not served by any registry): written from the project's calls. */
package com.ixvovex.armi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.time.Duration;
import java.time.Instant;
import java.util.Date;
import java.util.List;
import java.util.Map;

/** One dispatched call, handed by the core to the skeleton's StandardEventLogger appender. */
public class StandardLogEvent implements ILogEvent {
	private final String objectName;
	private final String methodName;
	private final Instant beginTime;
	private final Duration duration;
	private final Object[] inputArguments;
	private final Object outputArguments;
	private final String errorMessage;

	public StandardLogEvent(String objectName, String methodName, Instant beginTime, Duration duration,
			Object[] inputArguments, Object outputArguments, String errorMessage) {
		this.objectName = objectName;
		this.methodName = methodName;
		this.beginTime = beginTime;
		this.duration = duration;
		this.inputArguments = inputArguments;
		this.outputArguments = outputArguments;
		this.errorMessage = errorMessage == null ? "" : errorMessage;
	}

	/**
	 * Valid JSON for call arguments or a result, never null: structs by their public fields, byte[] as its
	 * length, remote objects as their interface name.
	 */
	public static String asJsonString(Object value) {
		try {
			return toJson(value, 0).toString();
		} catch (RuntimeException e) {
			return "null";
		}
	}

	private static JsonElement toJson(Object v, int depth) {
		if (v == null || depth > 32) {
			return JsonNull.INSTANCE;
		}
		if (v instanceof Boolean b) {
			return new JsonPrimitive(b);
		}
		if (v instanceof Number n) {
			return Double.isFinite(n.doubleValue()) ? new JsonPrimitive(n) : new JsonPrimitive(n.toString());
		}
		if (v instanceof CharSequence || v instanceof Character || v instanceof Enum) {
			return new JsonPrimitive(v instanceof Enum<?> e ? e.name() : v.toString());
		}
		if (v instanceof byte[] a) {
			return new JsonPrimitive("byte[" + a.length + "]");
		}
		if (v instanceof Date d) {
			return new JsonPrimitive(d.toInstant().toString());
		}
		if (v instanceof IObject || v instanceof ISkeletonObject || v instanceof IRemoteReference) {
			List<Class<?>> interfaces = Codec.remoteInterfaces(v.getClass());
			return new JsonPrimitive("remote " + (interfaces.isEmpty() ? v.getClass() : interfaces.get(0)).getSimpleName());
		}
		if (v.getClass().isArray() || v instanceof Iterable) {
			JsonArray array = new JsonArray();
			if (v instanceof Iterable<?> items) {
				items.forEach(item -> array.add(toJson(item, depth + 1)));
			} else {
				for (int i = 0; i < Array.getLength(v); i++) {
					array.add(toJson(Array.get(v, i), depth + 1));
				}
			}
			return array;
		}
		JsonObject object = new JsonObject();
		if (v instanceof Map<?, ?> map) {
			map.forEach((key, value) -> object.add(String.valueOf(key), toJson(value, depth + 1)));
			return object;
		}
		Map<String, Field> fields = Codec.fields(v.getClass());
		if (fields.isEmpty()) {
			return new JsonPrimitive(v.toString());
		}
		for (Field f : fields.values()) {
			try {
				object.add(f.getName(), toJson(f.get(v), depth + 1));
			} catch (IllegalAccessException e) {
				object.add(f.getName(), JsonNull.INSTANCE);
			}
		}
		return object;
	}

	/** One line: service and method, begin and duration, input, then output or error. */
	@Override
	public String toString() {
		return objectName + "." + methodName + " began " + beginTime + " took " + duration.toMillis() + " ms input "
				+ asJsonString(inputArguments) + (errorMessage.isEmpty() ? " output " + asJsonString(outputArguments) : " error " + errorMessage);
	}

	public String getObjectName() { return objectName; }
	public String getMethodName() { return methodName; }
	public Instant getBeginTime() { return beginTime; }
	public Duration getDuration() { return duration; }
	public Object[] getInputArguments() { return inputArguments; }
	public Object getOutputArguments() { return outputArguments; }
	public String getErrorMessage() { return errorMessage; }
}
