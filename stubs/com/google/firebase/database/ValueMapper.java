// Part of the Firebase Realtime Database stand-in (no registry serves Firebase): turns values into
// tree nodes and back. Models are read through their public getters (getX, isX) and fields, and
// built back through a public no-arg constructor and their setters (setX) or public fields.
package com.google.firebase.database;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Turns values into tree nodes with toTree, copies nodes with copy, and turns nodes back into the
 * requested type with fromTree. Each of these recurses through maps, lists and models by
 * reflection, and all failures are wrapped as DatabaseException.
 */
final class ValueMapper {
    private ValueMapper() {
    }

    static Object toTree(Object value) {
        if (value == null || value instanceof String || value instanceof Boolean) {
            return value;
        }
        if (value instanceof Double || value instanceof Float) {
            return ((Number) value).doubleValue();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Enum) {
            return ((Enum<?>) value).name();
        }
        Map<String, Object> children = new TreeMap<>();
        if (value instanceof Map) {
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                putChild(children, String.valueOf(entry.getKey()), entry.getValue());
            }
        } else if (value instanceof List) {
            List<?> list = (List<?>) value;
            for (int i = 0; i < list.size(); i++) {
                putChild(children, String.valueOf(i), list.get(i));
            }
        } else {
            try {
                for (Method method : value.getClass().getMethods()) {
                    String property = propertyOfGetter(method);
                    if (property != null) {
                        putChild(children, property, method.invoke(value));
                    }
                }
                for (Field field : value.getClass().getFields()) {
                    if (!Modifier.isStatic(field.getModifiers())) {
                        putChild(children, field.getName(), field.get(value));
                    }
                }
            } catch (ReflectiveOperationException e) {
                throw new DatabaseException("Failed to serialize " + value.getClass().getName(), e);
            }
        }
        // An object with no properties to read is stored here as null, whereas Firebase throws
        // because it finds no properties to serialize.
        return children.isEmpty() ? null : children;
    }

    private static void putChild(Map<String, Object> children, String key, Object value) {
        Object node = toTree(value);
        if (node != null) {
            children.put(key, node);
        }
    }

    private static String propertyOfGetter(Method method) {
        if (Modifier.isStatic(method.getModifiers()) || method.getParameterTypes().length != 0
                || method.getDeclaringClass() == Object.class) {
            return null;
        }
        String name = method.getName();
        Class<?> type = method.getReturnType();
        if (name.startsWith("get") && name.length() > 3 && type != void.class) {
            return decapitalize(name.substring(3));
        }
        if (name.startsWith("is") && name.length() > 2 && (type == boolean.class || type == Boolean.class)) {
            return decapitalize(name.substring(2));
        }
        return null;
    }

    private static String decapitalize(String name) {
        return Character.toLowerCase(name.charAt(0)) + name.substring(1);
    }

    static Object copy(Object node) {
        if (!(node instanceof Map)) {
            return node;
        }
        Map<String, Object> copy = new TreeMap<>();
        for (Map.Entry<?, ?> entry : ((Map<?, ?>) node).entrySet()) {
            copy.put((String) entry.getKey(), copy(entry.getValue()));
        }
        return copy;
    }

    @SuppressWarnings("unchecked")
    static <T> T fromTree(Object node, Class<T> type) {
        return (T) convert(node, type);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Object convert(Object node, Class<?> type) {
        if (node == null || type == Object.class || type.isInstance(node)) {
            return node;
        }
        if (node instanceof Number) {
            Number number = (Number) node;
            if (type == long.class || type == Long.class) return number.longValue();
            if (type == int.class || type == Integer.class) return number.intValue();
            if (type == double.class || type == Double.class) return number.doubleValue();
            if (type == float.class || type == Float.class) return number.floatValue();
            if (type == short.class || type == Short.class) return number.shortValue();
            if (type == byte.class || type == Byte.class) return number.byteValue();
        }
        if (node instanceof String && type.isEnum()) {
            return Enum.valueOf((Class<Enum>) type, (String) node);
        }
        if (node instanceof Map) {
            return toModel((Map<String, Object>) node, type);
        }
        if (type == boolean.class && node instanceof Boolean) {
            return node;
        }
        throw new DatabaseException("Failed to convert " + node.getClass().getName() + " to " + type.getName());
    }

    private static Object toModel(Map<String, Object> node, Class<?> type) {
        try {
            Object model = type.getConstructor().newInstance();
            for (Map.Entry<String, Object> entry : node.entrySet()) {
                String key = entry.getKey();
                Method setter = setterOf(type, "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1));
                if (setter != null) {
                    setter.invoke(model, convert(entry.getValue(), setter.getParameterTypes()[0]));
                    continue;
                }
                for (Field field : type.getFields()) {
                    if (field.getName().equals(key) && !Modifier.isStatic(field.getModifiers())) {
                        field.set(model, convert(entry.getValue(), field.getType()));
                    }
                }
            }
            return model;
        } catch (ReflectiveOperationException e) {
            throw new DatabaseException("Failed to build " + type.getName(), e);
        }
    }

    private static Method setterOf(Class<?> type, String name) {
        for (Method method : type.getMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == 1
                    && !Modifier.isStatic(method.getModifiers())) {
                return method;
            }
        }
        return null;
    }
}
