// Stand-in for the ColdFusion host (not served by any registry): turns SDK beans into CFML structs.
package coldfusion.cloud.util;

import coldfusion.runtime.Struct;

import com.microsoft.azure.servicebus.IMessage;
import com.microsoft.azure.servicebus.MessageBody;

import java.beans.BeanInfo;
import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A bean becomes a Struct of its readable properties (getX / isX, getClass left out; a getter that throws is
 * left out). Values: String, Number, Boolean, Character and Date are kept; an enum gives its name; an Instant
 * gives a java.util.Date (the CFML date); UUID, Duration (ISO-8601, e.g. PT1M) and other java.* values give
 * their text; maps give Structs, collections and arrays give Lists, other beans give nested Structs, converted
 * in turn; null stays null. Beyond MAX_DEPTH levels, or on a cycle, a value becomes null. For a message
 * (IMessage), "body" and "messageBody" hold the body itself: a binary body as UTF-8 text, a value body as the
 * converted value, a sequence body as a List.
 */
public final class CloudDeserializationUtil {
    public static final CloudDeserializationUtil INSTANCE = new CloudDeserializationUtil();

    private static final int MAX_DEPTH = 8;

    private CloudDeserializationUtil() {
    }

    public Struct beanToStruct(Object bean) {
        if (bean == null) {
            return null;
        }
        Set<Object> path = Collections.newSetFromMap(new IdentityHashMap<>());
        path.add(bean);
        return bean instanceof Map<?, ?> map ? mapToStruct(map, 0, path) : propertiesToStruct(bean, 0, path);
    }

    private Object convert(Object value, int depth, Set<Object> path) {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean
                || value instanceof Character || value instanceof Date || value instanceof byte[]) {
            return value;
        }
        if (value instanceof Enum<?> e) {
            return e.name();
        }
        if (value instanceof Instant instant) {
            try {
                return Date.from(instant);
            } catch (IllegalArgumentException outOfDateRange) {
                return instant.toString();
            }
        }
        if (value instanceof CharSequence || value instanceof Class<?>) {
            return value.toString();
        }
        if (value instanceof MessageBody body) {
            return bodyValue(body, depth, path);
        }
        boolean container = value instanceof Map || value instanceof Iterable || value.getClass().isArray();
        if (!container && value.getClass().getName().startsWith("java.")) {
            return value.toString();
        }
        if (depth >= MAX_DEPTH || !path.add(value)) {
            return null;
        }
        try {
            if (value instanceof Map<?, ?> map) {
                return mapToStruct(map, depth, path);
            }
            if (value instanceof Iterable<?> iterable) {
                List<Object> list = new ArrayList<>();
                for (Object item : iterable) {
                    list.add(convert(item, depth + 1, path));
                }
                return list;
            }
            if (value.getClass().isArray()) {
                List<Object> list = new ArrayList<>();
                for (int i = 0; i < Array.getLength(value); i++) {
                    list.add(convert(Array.get(value, i), depth + 1, path));
                }
                return list;
            }
            return propertiesToStruct(value, depth, path);
        } finally {
            path.remove(value);
        }
    }

    private Struct mapToStruct(Map<?, ?> map, int depth, Set<Object> path) {
        Struct struct = new Struct();
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            struct.put(String.valueOf(entry.getKey()), convert(entry.getValue(), depth + 1, path));
        }
        return struct;
    }

    private Struct propertiesToStruct(Object bean, int depth, Set<Object> path) {
        Struct struct = new Struct();
        BeanInfo info;
        try {
            info = Introspector.getBeanInfo(bean.getClass(), Object.class);
        } catch (IntrospectionException ex) {
            return struct;
        }
        for (PropertyDescriptor property : info.getPropertyDescriptors()) {
            Method getter = property.getReadMethod();
            if (getter != null && getter.getParameterCount() == 0) {
                readInto(struct, property.getName(), getter, bean, depth, path);
            }
        }
        // "Boolean isX()" getters, which the Introspector does not report
        for (Method method : bean.getClass().getMethods()) {
            String name = method.getName();
            if (name.length() > 2 && name.startsWith("is") && method.getParameterCount() == 0
                    && method.getReturnType() == Boolean.class && !Modifier.isStatic(method.getModifiers())) {
                String key = Introspector.decapitalize(name.substring(2));
                if (!struct.containsKey(key)) {
                    readInto(struct, key, method, bean, depth, path);
                }
            }
        }
        if (bean instanceof IMessage message) {
            Object body = bodyValue(message.getMessageBody(), depth, path);
            struct.put("body", body);
            struct.put("messageBody", body);
        }
        return struct;
    }

    private void readInto(Struct struct, String key, Method getter, Object bean, int depth, Set<Object> path) {
        try {
            if (!getter.canAccess(bean)) {
                getter.trySetAccessible();
            }
            struct.put(key, convert(getter.invoke(bean), depth + 1, path));
        } catch (Exception | LinkageError ex) {
            // a getter that cannot be read or throws is left out
        }
    }

    private Object bodyValue(MessageBody body, int depth, Set<Object> path) {
        if (body == null || body.getBodyType() == null) {
            return null;
        }
        switch (body.getBodyType()) {
            case BINARY:
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                if (body.getBinaryData() != null) {
                    for (byte[] chunk : body.getBinaryData()) {
                        bytes.writeBytes(chunk);
                    }
                }
                return bytes.toString(StandardCharsets.UTF_8);
            case VALUE:
                return convert(body.getValueData(), depth + 1, path);
            default:
                return convert(body.getSequenceData(), depth + 1, path);
        }
    }
}
