// Part of the Cloud Firestore stand-in: how stored values are copied, resolved, addressed and compared.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Values {

    private Values() {}

    /** Deep copy; whole numbers are stored as Long and fractions as Double, as Firestore does. */
    static Object copy(Object v) {
        if (v instanceof Map) return copyMap((Map<?, ?>) v);
        if (v instanceof List) {
            List<Object> out = new ArrayList<>();
            for (Object o : (List<?>) v) out.add(copy(o));
            return out;
        }
        if (v instanceof Integer || v instanceof Short || v instanceof Byte) return ((Number) v).longValue();
        if (v instanceof Float) return ((Number) v).doubleValue();
        return v;
    }

    static Map<String, Object> copyMap(Map<?, ?> m) {
        Map<String, Object> out = new HashMap<>();
        for (Map.Entry<?, ?> e : m.entrySet()) out.put(String.valueOf(e.getKey()), copy(e.getValue()));
        return out;
    }

    /** The value to store for {@code v}, given the field's current value (FieldValue ops apply to it). */
    static Object resolve(Object v, Object current, Timestamp now) {
        if (v instanceof FieldValue) return ((FieldValue) v).apply(current, now);
        if (v instanceof Map) {
            Map<String, Object> out = new HashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) out.put(String.valueOf(e.getKey()), resolve(e.getValue(), null, now));
            return out;
        }
        return copy(v);
    }

    /** Reads a dotted field path ("reactionCounts.like"); null when any part is missing. */
    static Object getPath(Map<String, Object> data, String path) {
        Object cur = data;
        for (String part : path.split("\\.")) {
            if (!(cur instanceof Map)) return null;
            cur = ((Map<?, ?>) cur).get(part);
        }
        return cur;
    }

    /** Writes a dotted field path, creating the maps on the way. */
    @SuppressWarnings("unchecked")
    static void setPath(Map<String, Object> data, String path, Object value, Timestamp now) {
        String[] parts = path.split("\\.");
        Map<String, Object> cur = data;
        for (int i = 0; i < parts.length - 1; i++) {
            Object next = cur.get(parts[i]);
            if (!(next instanceof Map)) { next = new HashMap<String, Object>(); cur.put(parts[i], next); }
            cur = (Map<String, Object>) next;
        }
        String last = parts[parts.length - 1];
        cur.put(last, resolve(value, cur.get(last), now));
    }

    /** Equality as queries see it: 1 (int) equals 1L. */
    static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) return compare(a, b) == 0;
        return a == null ? b == null : a.equals(b);
    }

    /** Order of two values of the same kind (numbers, strings, timestamps, booleans). */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static int compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            if (a instanceof Double || b instanceof Double) return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
            return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) return ((Comparable) a).compareTo(b);
        return a.getClass().getName().compareTo(b.getClass().getName());
    }
}
