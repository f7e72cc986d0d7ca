// Stand-in for Cloud Firestore (com.google.firebase:firebase-firestore, not served here): a small in-memory
// document store for the life of the process. Documents live under slash paths ("posts/ID",
// "posts/ID/comments/ID"); writes apply at once and all-or-nothing; Task results and snapshot listeners are
// delivered later on the main looper, as the real client does.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.Timestamp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseFirestore {

    private static FirebaseFirestore instance;

    /** Document path -> document data. Sorted, so a collection lists its documents by id. */
    private final TreeMap<String, Map<String, Object>> docs = new TreeMap<>();
    private final List<Query.Registration> registrations = new ArrayList<>();
    private Timestamp lastServerTime = new Timestamp(0, 0);

    private FirebaseFirestore() {}

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) instance = new FirebaseFirestore();
        return instance;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(this, path);
    }

    public WriteBatch batch() {
        return new WriteBatch(this);
    }

    /** Runs {@code fn} against the current data, then commits its writes all together, or none. */
    public <T> Task<T> runTransaction(Transaction.Function<T> fn) {
        Transaction t = new Transaction(this);
        try {
            T result = fn.apply(t);
            commit(t.writes);
            return done(result);
        } catch (Exception e) {
            return failed(e);
        }
    }

    /** Empties the whole in-memory store (the local data is all this stand-in has). */
    public Task<Void> clearPersistence() {
        synchronized (this) { docs.clear(); }
        return done(null);
    }

    // ── store ─────────────────────────────────────────────────────────────────

    synchronized Map<String, Object> read(String path) {
        Map<String, Object> d = docs.get(path);
        return d == null ? null : Values.copyMap(d);
    }

    /** Documents directly inside the collection at {@code collectionPath}, by id. */
    synchronized List<DocumentSnapshot> readCollection(String collectionPath) {
        List<DocumentSnapshot> out = new ArrayList<>();
        String prefix = collectionPath + "/";
        for (Map.Entry<String, Map<String, Object>> e : docs.tailMap(prefix).entrySet()) {
            if (!e.getKey().startsWith(prefix)) break;
            if (e.getKey().indexOf('/', prefix.length()) >= 0) continue; // deeper sub-collection
            out.add(new DocumentSnapshot(new DocumentReference(this, e.getKey()), Values.copyMap(e.getValue())));
        }
        return out;
    }

    /** One pending write of a batch or transaction. */
    static final class Write {
        final String path;
        final Map<String, Object> data;   // null = delete
        final boolean merge;              // true = update: the document must exist

        Write(String path, Map<String, Object> data, boolean merge) {
            this.path = path;
            this.data = data;
            this.merge = merge;
        }
    }

    /** Applies every write or, when one update targets a missing document, none. */
    void commit(List<Write> writes) throws FirebaseFirestoreException {
        synchronized (this) {
            Timestamp now = serverTime();
            Map<String, Map<String, Object>> staged = new HashMap<>();
            for (Write w : writes) {
                Map<String, Object> current = staged.containsKey(w.path) ? staged.get(w.path) : docs.get(w.path);
                if (w.data == null) { staged.put(w.path, null); continue; }
                if (w.merge && current == null) {
                    throw new FirebaseFirestoreException("NOT_FOUND: No document to update: " + w.path);
                }
                Map<String, Object> next = w.merge ? Values.copyMap(current) : new HashMap<>();
                for (Map.Entry<String, Object> e : w.data.entrySet()) {
                    if (w.merge) Values.setPath(next, e.getKey(), e.getValue(), now);
                    else next.put(e.getKey(), Values.resolve(e.getValue(), null, now));
                }
                staged.put(w.path, next);
            }
            for (Map.Entry<String, Map<String, Object>> e : staged.entrySet()) {
                if (e.getValue() == null) docs.remove(e.getKey());
                else docs.put(e.getKey(), e.getValue());
            }
        }
        notifyListeners();
    }

    /** The write time of a server timestamp; strictly increasing so writes keep their order. */
    private Timestamp serverTime() {
        Timestamp now = Timestamp.now();
        if (now.compareTo(lastServerTime) <= 0) {
            long nanos = lastServerTime.getNanoseconds() + 1000L;
            now = new Timestamp(lastServerTime.getSeconds() + nanos / 1_000_000_000L, (int) (nanos % 1_000_000_000L));
        }
        lastServerTime = now;
        return now;
    }

    // ── listeners ─────────────────────────────────────────────────────────────

    void register(Query.Registration r) {
        synchronized (registrations) { registrations.add(r); }
        post(r::deliver);
    }

    void unregister(Query.Registration r) {
        synchronized (registrations) { registrations.remove(r); }
    }

    private void notifyListeners() {
        List<Query.Registration> all;
        synchronized (registrations) { all = new ArrayList<>(registrations); }
        for (Query.Registration r : all) post(r::deliver);
    }

    // ── tasks ─────────────────────────────────────────────────────────────────

    static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    static <T> Task<T> done(T value) {
        TaskCompletionSource<T> tcs = new TaskCompletionSource<>();
        post(() -> tcs.setResult(value));
        return tcs.getTask();
    }

    static <T> Task<T> failed(Exception e) {
        TaskCompletionSource<T> tcs = new TaskCompletionSource<>();
        post(() -> tcs.setException(e));
        return tcs.getTask();
    }
}
