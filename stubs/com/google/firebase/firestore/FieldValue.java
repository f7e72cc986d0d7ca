// Part of the Cloud Firestore stand-in: write-time field operations.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class FieldValue {

    /** The stored value, given the field's current value and the write time. */
    abstract Object apply(Object current, Timestamp now);

    /** The time the write is applied. */
    public static FieldValue serverTimestamp() {
        return new FieldValue() {
            @Override Object apply(Object current, Timestamp now) { return now; }
        };
    }

    /** Adds {@code l} to the current number; an absent or non-numeric field counts as 0. */
    public static FieldValue increment(long l) {
        return new FieldValue() {
            @Override Object apply(Object current, Timestamp now) {
                if (current instanceof Double) return (Double) current + l;
                return (current instanceof Number ? ((Number) current).longValue() : 0L) + l;
            }
        };
    }

    /** Adds each element not already present. */
    public static FieldValue arrayUnion(Object... elements) {
        return new FieldValue() {
            @Override Object apply(Object current, Timestamp now) {
                List<Object> out = current instanceof List ? new ArrayList<>((List<?>) current) : new ArrayList<>();
                for (Object e : Arrays.asList(elements)) {
                    boolean present = false;
                    for (Object o : out) if (Values.same(o, e)) { present = true; break; }
                    if (!present) out.add(Values.copy(e));
                }
                return out;
            }
        };
    }

    /** Removes every occurrence of each element. */
    public static FieldValue arrayRemove(Object... elements) {
        return new FieldValue() {
            @Override Object apply(Object current, Timestamp now) {
                List<Object> out = current instanceof List ? new ArrayList<>((List<?>) current) : new ArrayList<>();
                for (Object e : elements) out.removeIf(o -> Values.same(o, e));
                return out;
            }
        };
    }
}
