/*
 * Wraps Firestore access for live streams, gifts and coin balances; most methods report through
 * the small callback interfaces at the end rather than returning a value. A stream is a
 * live-streams document keyed by a random UUID. startStream creates it, joinStream and leaveStream
 * change its viewer count, listenStream and getStream read it, and endStream marks it and its feed
 * posts ended. sendGift reads the sender's coinBalance and then batches the gift event, both
 * balance changes, the stream total and two coinTransactions ledger entries. creditPurchase,
 * refreshCoins and getFollowerCount work on the same users documents.
 */
package com.ralrivik.social.data.repository;

import com.ralrivik.social.data.model.User;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.AggregateSource;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.WriteBatch;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Live streaming, gifts and the coin ledger.
 *
 * <p><b>Gifts:</b> sending a gift debits the viewer and credits the streamer in one batched
 * write against {@code users/{uid}.coinBalance}. Insufficient balance fails before anything
 * is written.</p>
 *
 * <p><b>Video transport:</b> Jitsi Meet. Starting a stream creates a live-stream doc and a room
 * URL; gift events are stored in a {@code gifts} subcollection of the stream doc.</p>
 */
public class LiveRepository {

    /**
     * Every method reads and writes through this one default Firestore instance.
     */
    private final FirebaseFirestore db = FirebaseFirestore.getInstance();

    /** The fixed gift catalog; costs are in coins. */
    public enum Gift {
        /**
         * sendGift stores the constant identifier as giftType, and listenGifts parses it back with
         * valueOf, so renaming a constant leaves older gift docs unmatched and the listener skips
         * them.
         */
        ROSE("Rose", "🌹", 1),
        HEART("Heart", "❤️", 10),
        STAR("Star", "⭐", 50),
        CROWN("Crown", "👑", 100),
        DIAMOND("Diamond", "💎", 500);

        /**
         * The name field holds the display label and is separate from the enum's name() method,
         * which returns the constant identifier; sendGift uses name() for giftType and the name
         * field for ledger notes.
         */
        public final String name, emoji; public final int cost;
        Gift(String n, String e, int c) { name = n; emoji = e; cost = c; }
    }

    /** Create a live stream: writes the stream doc + announces it on the feed. */
    public void startStream(User streamer, String title, StreamCallback cb) {
        // The same UUID becomes both the document id and the room suffix, so a streamId always
        // maps back to its room.
        String streamId = UUID.randomUUID().toString();
        // Per-stream room name so concurrent streams never share a room.
        String roomUrl = "https://meet.jit.si/RalriVikLive-" + streamId;
        Map<String, Object> m = new HashMap<>();
        // Null streamer fields and a null title are stored as empty strings, so the map never
        // carries a null value.
        m.put("streamerId", streamer.id != null ? streamer.id : "");
        m.put("streamerName", streamer.name != null ? streamer.name : "");
        m.put("roomUrl", roomUrl);
        m.put("title", title != null ? title : "");
        m.put("status", "live");
        m.put("startedAt", FieldValue.serverTimestamp());
        // Both counters start at zero; adjustViewers changes viewerCount in a transaction, and
        // sendGift increments totalCoins.
        m.put("viewerCount", 0);
        m.put("totalCoins", 0);
        // The feed announcement is attempted only after this write succeeds; if the write fails,
        // the caller gets onError and no post is made.
        db.collection("live-streams").document(streamId).set(m)
                .addOnSuccessListener(v -> {
                    // The post's outcome does not decide the result: onPublished and onError both
                    // call onStarted, so a failed announcement still starts the stream.
                    new FeedRepository().publishLivePost(
                            title, streamer.id, streamer.name, streamId,
                            new FeedRepository.PublishCallback() {
                                @Override public void onPublished(String id) { cb.onStarted(streamId, roomUrl); }
                                @Override public void onError(String msg) { cb.onStarted(streamId, roomUrl); }
                            });
                })
                .addOnFailureListener(e -> cb.onError("Couldn't start the stream: " + e.getMessage()));
    }

    /** End a stream: status flips to "ended". */
    public void endStream(String streamId) {
        Map<String, Object> m = new HashMap<>();
        m.put("status", "ended");
        // Nothing waits for this update; the posts query below runs independently, and the
        // update's failure is not passed back.
        db.collection("live-streams").document(streamId).update(m);
        // Also flip the announcement post so anyone scrolling the feed sees the stream is gone.
        db.collection("posts").whereEqualTo("streamId", streamId).get().addOnSuccessListener(snap -> {
            // Every post whose streamId matches is updated in one batch, so either all of them
            // show the stream ended or none do.
            WriteBatch batch = db.batch();
            for (DocumentSnapshot d : snap.getDocuments())
                batch.update(d.getReference(), "streamStatus", "ended");
            batch.commit();
        });
    }

    /** Live state listener for a stream (viewer count, coins, status). */
    public ListenerRegistration listenStream(String streamId, StreamState cb) {
        // The listener fires on every change to the stream document until the caller removes the
        // returned registration.
        return db.collection("live-streams").document(streamId).addSnapshotListener((snap, e) -> {
            if (e != null) { cb.onError(e.getMessage()); return; }
            // A missing or deleted stream document produces no callback at all.
            if (snap == null || !snap.exists()) return;
            String status = snap.getString("status");
            Long viewers = snap.getLong("viewerCount");
            Long coins = snap.getLong("totalCoins");
            // A missing status is reported as "ended" and missing counters as 0; the title is
            // passed through and may be null.
            cb.onUpdate(status != null ? status : "ended",
                    viewers != null ? viewers : 0L,
                    coins != null ? coins : 0L,
                    snap.getString("title"));
        });
    }

    /** Fetch a stream's doc once. */
    public void getStream(String streamId, StreamDocCallback cb) {
        db.collection("live-streams").document(streamId).get()
                .addOnSuccessListener(doc -> {
                    // A read that succeeds but finds no document is still reported through
                    // onError.
                    if (doc.exists()) cb.onResult(doc); else cb.onError("Stream not found");
                })
                .addOnFailureListener(e -> cb.onError(e.getMessage()));
    }

    /** Join = viewer count ++ (best-effort). */
    public void joinStream(String streamId) { adjustViewers(streamId, 1); }

    /** Leave = viewer count --. Floors at 0. */
    public void leaveStream(String streamId) { adjustViewers(streamId, -1); }

    /**
     * The read and the write run in one transaction, so concurrent joins and leaves do not
     * overwrite each other's counts. A missing count counts as 0 and the result is clamped at 0:
     * with 0 viewers and delta -1, max(0, -1) stores 0. The returned task is not observed.
     */
    private void adjustViewers(String streamId, long delta) {
        DocumentReference ref = db.collection("live-streams").document(streamId);
        db.runTransaction(t -> {
            Long n = t.get(ref).getLong("viewerCount");
            long next = Math.max(0, (n != null ? n : 0L) + delta);
            t.update(ref, "viewerCount", next);
            return null;
        });
    }

    /**
     * Send a gift: debit sender / credit streamer / append the gift-burst doc, all in one
     * batched write. Fails cleanly on insufficient coins.
     */
    public void sendGift(String streamId, String streamerId, User sender, Gift gift, GiftCallback cb) {
        // The balance is checked on the client from this read, before any write is queued.
        db.collection("users").document(sender.id).get().addOnSuccessListener(doc -> {
            Long bal = doc.getLong("coinBalance");
            // A user document without coinBalance counts as 0 coins. With 40 coins and a STAR
            // costing 50, the caller gets "Not enough coins — you have 40." and nothing is
            // written.
            long coins = bal != null ? bal : 0L;
            if (coins < gift.cost) {
                cb.onError("Not enough coins — you have " + coins + ".");
                return;
            }
            // All five writes below commit together or not at all.
            WriteBatch batch = db.batch();
            // 1. The gift burst event.
            String giftId = UUID.randomUUID().toString();
            Map<String, Object> g = new HashMap<>();
            g.put("senderId", sender.id);
            g.put("senderName", sender.name);
            // name() returns the constant identifier, such as DIAMOND, not the display label.
            g.put("giftType", gift.name());
            g.put("coinCost", gift.cost);
            g.put("createdAt", FieldValue.serverTimestamp());
            // A fresh UUID per gift means repeated gifts of the same type each get their own
            // document and show up as separate ADDED changes in listenGifts.
            batch.set(db.collection("live-streams").document(streamId)
                    .collection("gifts").document(giftId), g);
            // 2. Sender: debit.
            batch.update(db.collection("users").document(sender.id),
                    "coinBalance", FieldValue.increment(-gift.cost));
            // 3. Stream: gift total.
            Map<String, Object> streamUpdates = new HashMap<>();
            streamUpdates.put("totalCoins", FieldValue.increment(gift.cost));
            // Firestore's update fails on a missing document, so a missing stream or streamer user
            // document fails the whole batch and the sender keeps their coins.
            batch.update(db.collection("live-streams").document(streamId), streamUpdates);
            // 4. Streamer: credit the full gift cost.
            Map<String, Object> streamerUpdates = new HashMap<>();
            // The streamer gets the full cost, and so does lifetimeEarned. For a DIAMOND, the
            // sender drops by 500 while totalCoins, the streamer's balance and lifetimeEarned each
            // rise by 500.
            streamerUpdates.put("coinBalance", FieldValue.increment(gift.cost));
            streamerUpdates.put("lifetimeEarned", FieldValue.increment(gift.cost));
            batch.update(db.collection("users").document(streamerId), streamerUpdates);
            // 5. Two ledger lines: the viewer paid, the streamer received.
            batch.set(ledgerEntry(sender.id), ledgerMap("gift_sent", -gift.cost,
                    gift.emoji + " " + gift.name + " sent"));
            // Ledger amounts are signed from the owner's view: -cost for the sender and +cost for
            // the streamer.
            batch.set(ledgerEntry(streamerId), ledgerMap("gift_received", gift.cost,
                    gift.emoji + " " + gift.name + " from " + sender.name));
            batch.commit()
                    .addOnSuccessListener(v -> cb.onSent())
                    .addOnFailureListener(e -> cb.onError("Couldn't send the gift: " + e.getMessage()));
        }).addOnFailureListener(e -> cb.onError("Couldn't send the gift."));
    }

    /**
     * document() with no argument generates a new id, so each entry is added under
     * coinTransactions/{uid}/entries and never overwrites an earlier one.
     */
    private DocumentReference ledgerEntry(String uid) {
        return db.collection("coinTransactions").document(uid).collection("entries").document();
    }

    /**
     * Null type or note are stored as empty strings; amount keeps its sign.
     */
    private Map<String, Object> ledgerMap(String type, long amount, String note) {
        Map<String, Object> m = new HashMap<>();
        m.put("type", type != null ? type : "");
        m.put("amount", amount);
        m.put("note", note != null ? note : "");
        m.put("createdAt", FieldValue.serverTimestamp());
        return m;
    }

    /** Live gift-burst feed for a stream's viewers. */
    public ListenerRegistration listenGifts(String streamId, GiftListener listener) {
        // Only the 30 newest gifts are watched. On the first snapshot all of them arrive as ADDED,
        // so a new viewer sees recent gifts replayed before live ones.
        return db.collection("live-streams").document(streamId).collection("gifts")
                .orderBy("createdAt", Query.Direction.DESCENDING).limit(30)
                .addSnapshotListener((snap, e) -> {
                    // Listener errors are dropped without a callback.
                    if (e != null || snap == null) return;
                    for (DocumentChange dc : snap.getDocumentChanges()) {
                        // Modified and removed gift documents are ignored; each gift is announced
                        // once, when it first appears.
                        if (dc.getType() != DocumentChange.Type.ADDED) continue;
                        DocumentSnapshot d = dc.getDocument();
                        String typeName = d.getString("giftType");
                        Gift gift = null;
                        if (typeName != null) {
                            // valueOf throws for a name no constant matches; that document is
                            // skipped rather than stopping the loop.
                            try { gift = Gift.valueOf(typeName); }
                            catch (IllegalArgumentException ignored) { /* unknown gift — skip */ }
                        }
                        if (gift == null) continue;
                        String sender = d.getString("senderName");
                        Timestamp ts = d.getTimestamp("createdAt");
                        // A local pending write can show the server timestamp as null before the
                        // server fills it in; that gift is reported with time 0.
                        long at = ts != null ? ts.toDate().getTime() : 0L;
                        listener.onGift(sender != null ? sender : "Someone", gift, at);
                    }
                });
    }

    /** Credit purchased coins and record the purchase in the ledger. */
    public void creditPurchase(String uid, long coinAmount, GiftCallback cb) {
        // The balance increment and its purchase ledger entry commit atomically, so the ledger
        // never records a credit that did not happen.
        WriteBatch batch = db.batch();
        batch.update(db.collection("users").document(uid),
                "coinBalance", FieldValue.increment(coinAmount));
        batch.set(ledgerEntry(uid), ledgerMap("purchase", coinAmount, coinAmount + " coins purchased"));
        batch.commit().addOnSuccessListener(v -> cb.onSent())
                .addOnFailureListener(e -> cb.onError(e.getMessage()));
    }

    /** Read the current coin balance from the user doc. */
    public void refreshCoins(String uid, CoinsCallback cb) {
        db.collection("users").document(uid).get()
                .addOnSuccessListener(doc -> {
                    Long b = doc.getLong("coinBalance");
                    // A missing coinBalance is reported as 0.
                    cb.onResult(b != null ? b : 0L);
                })
                .addOnFailureListener(e -> cb.onError(e.getMessage()));
    }

    /** Follower count: uses the stored followerCount when present, otherwise counts follows. */
    public void getFollowerCount(String uid, FollowersCallback cb) {
        db.collection("users").document(uid).get().addOnSuccessListener(doc -> {
            // The stored followerCount wins whenever present, even if it is 0; only when the field
            // is absent are follows documents counted on the server.
            Long denorm = doc.getLong("followerCount");
            if (denorm != null) { cb.onResult(denorm); return; }
            // A failed count reports 0 through onResult, while a failed user read goes to onError.
            db.collection("follows").whereEqualTo("targetId", uid).count()
                    .get(AggregateSource.SERVER)
                    .addOnSuccessListener(agg -> cb.onResult(agg.getCount()))
                    .addOnFailureListener(e -> cb.onResult(0));
        }).addOnFailureListener(e -> cb.onError(e.getMessage()));
    }

    public interface CoinsCallback { void onResult(long coins); void onError(String message); }
    public interface FollowersCallback { void onResult(long count); void onError(String message); }
    public interface StreamCallback { void onStarted(String streamId, String roomUrl); void onError(String message); }
    public interface StreamDocCallback { void onResult(DocumentSnapshot stream); void onError(String message); }
    public interface StreamState { void onUpdate(String status, long viewers, long coins, String title); void onError(String message); }
    public interface GiftCallback { void onSent(); void onError(String message); }
    public interface GiftListener { void onGift(String senderName, Gift gift, long createdAt); }
}
