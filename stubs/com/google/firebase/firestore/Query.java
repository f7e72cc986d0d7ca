// Part of the Cloud Firestore stand-in: queries over one collection (filters, order, limit, count, listeners).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class Query {

    public enum Direction { ASCENDING, DESCENDING }

    final FirebaseFirestore db;
    final String path;
    private final List<Predicate<DocumentSnapshot>> filters;
    private final String orderField;
    private final Direction direction;
    private final int limit;
    private boolean fromEnd;   // limitToLast: keep the last `limit` documents of the order

    Query(FirebaseFirestore db, String path) {
        this(db, path, new ArrayList<>(), null, Direction.ASCENDING, -1);
    }

    private Query(FirebaseFirestore db, String path, List<Predicate<DocumentSnapshot>> filters,
                  String orderField, Direction direction, int limit) {
        this.db = db;
        this.path = path;
        this.filters = filters;
        this.orderField = orderField;
        this.direction = direction;
        this.limit = limit;
    }

    private Query where(Predicate<DocumentSnapshot> p) {
        List<Predicate<DocumentSnapshot>> f = new ArrayList<>(filters);
        f.add(p);
        return new Query(db, path, f, orderField, direction, limit);
    }

    public Query whereEqualTo(String field, Object value) {
        return where(d -> d.exists() && Values.same(d.get(field), Values.copy(value)));
    }

    /**
     * Any list is taken here, even an empty one; the real whereIn() throws on an empty list and on
     * one over its size cap.
     */
    public Query whereIn(String field, List<?> values) {
        return where(d -> {
            Object v = d.get(field);
            for (Object o : values) if (Values.same(v, Values.copy(o))) return true;
            return false;
        });
    }

    public Query whereArrayContains(String field, Object value) {
        return where(d -> {
            Object v = d.get(field);
            if (!(v instanceof List)) return false;
            for (Object o : (List<?>) v) if (Values.same(o, Values.copy(value))) return true;
            return false;
        });
    }

    /** Documents without the field are left out, as in Firestore. */
    public Query orderBy(String field, Direction direction) {
        // A second orderBy() replaces the first here, keeping its field-present filter; the real
        // Query sorts by each orderBy() in turn.
        return new Query(db, path, filters, field, direction, limit).where(d -> d.get(field) != null);
    }

    public Query limit(long n) {
        // No check on n here: 0 gives no documents and a negative value no limit, while the real
        // limit() rejects any n below 1.
        return new Query(db, path, filters, orderField, direction, (int) n);
    }

    public Query limitToLast(long n) {
        Query q = limit(n);
        // No orderBy() is required here; the real client fails such a limitToLast() query.
        q.fromEnd = true;
        return q;
    }

    /** The documents this query matches now, in order. */
    List<DocumentSnapshot> run() {
        List<DocumentSnapshot> out = new ArrayList<>();
        for (DocumentSnapshot d : db.readCollection(path)) {
            boolean ok = true;
            for (Predicate<DocumentSnapshot> p : filters) if (!p.test(d)) { ok = false; break; }
            if (ok) out.add(d);
        }
        if (orderField != null) {
            // Ties fall back to the document id, in the same direction.
            Comparator<DocumentSnapshot> c = (a, b) -> {
                int r = Values.compare(a.get(orderField), b.get(orderField));
                return r != 0 ? r : a.getId().compareTo(b.getId());
            };
            out.sort(direction == Direction.DESCENDING ? c.reversed() : c);
        }
        if (limit >= 0 && out.size() > limit) {
            out = new ArrayList<>(fromEnd ? out.subList(out.size() - limit, out.size()) : out.subList(0, limit));
        }
        return out;
    }

    public Task<QuerySnapshot> get() {
        List<DocumentSnapshot> docs = run();
        return FirebaseFirestore.done(new QuerySnapshot(docs, QuerySnapshot.changes(new ArrayList<>(), docs)));
    }

    public AggregateQuery count() {
        return new AggregateQuery(this);
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        Registration r = new Registration(db) {
            private List<DocumentSnapshot> last;

            @Override void deliver() {
                if (removed) return;
                List<DocumentSnapshot> now = run();
                if (last != null && sameDocs(last, now)) return;
                List<DocumentChange> changes = QuerySnapshot.changes(last != null ? last : new ArrayList<>(), now);
                last = now;
                listener.onEvent(new QuerySnapshot(now, changes), null);
            }
        };
        db.register(r);
        return r;
    }

    private static boolean sameDocs(List<DocumentSnapshot> a, List<DocumentSnapshot> b) {
        if (a.size() != b.size()) return false;
        for (int i = 0; i < a.size(); i++) {
            if (!a.get(i).getId().equals(b.get(i).getId())) return false;
            if (!a.get(i).getData().equals(b.get(i).getData())) return false;
        }
        return true;
    }

    /** A live listener: delivers its current state at once and again after each write that changes it. */
    abstract static class Registration implements ListenerRegistration {
        private final FirebaseFirestore db;
        boolean removed;

        Registration(FirebaseFirestore db) { this.db = db; }

        abstract void deliver();

        @Override public void remove() {
            removed = true;
            db.unregister(this);
        }
    }

    static boolean sameData(Map<String, Object> a, Map<String, Object> b) {
        return a == null ? b == null : a.equals(b);
    }
}
