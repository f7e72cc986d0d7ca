/*
 * Drives each repository through its public calls, then checks both what the callbacks deliver and
 * what ends up in the stored documents. A typical test signs users up through RepoTestSupport,
 * calls a repository, and pumps the main looper with idle() so queued writes, listeners and
 * callbacks run. It then reads results back with doc, count, query or mapped. An assertion about
 * asynchronous work is only meaningful after idle(), while input checks that fail synchronously
 * are asserted before it. Persistence is cleared before every test, and one Got recorder serves
 * the many callback interfaces.
 */
package com.ralrivik.social.data.repository;

import static com.ralrivik.social.RepoTestSupport.await;
import static com.ralrivik.social.RepoTestSupport.doc;
import static com.ralrivik.social.RepoTestSupport.query;
import static com.ralrivik.social.RepoTestSupport.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.ralrivik.social.data.model.Comment;
import com.ralrivik.social.data.model.Group;
import com.ralrivik.social.data.model.GroupMessage;
import com.ralrivik.social.data.model.Post;
import com.ralrivik.social.data.model.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The repositories' public calls, run against the Firestore stand-in as the app runs them. */
@RunWith(RobolectricTestRunner.class)
public class RepositoriesTest {

    /**
     * This is the same default instance that RepoTestSupport's doc and query read, so direct
     * writes here and reads there see one store.
     */
    private final FirebaseFirestore db = FirebaseFirestore.getInstance();

    @Before
    public void clear() {
        // Clearing before each test keeps documents from earlier tests out of queries and counts.
        // The idle afterwards lets the returned task settle before the test writes.
        db.clearPersistence();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Runs everything queued on the main looper, in order, so callbacks posted by the store fire
     * before the next assertion.
     */
    private static void idle() { ShadowLooper.idleMainLooper(); }

    /** Records whatever a callback delivers. */
    static class Got implements FeedRepository.PublishCallback, ReactionRepository.ReactionCallback,
            SocialRepository.BoolCallback, SocialRepository.CountCallback, CommentRepository.PublishCallback,
            GroupRepository.GroupCallback, GroupRepository.VoidCallback, CallRepository.StartCallCallback,
            LiveRepository.GiftCallback, LiveRepository.CoinsCallback, LiveRepository.StreamCallback {
        /**
         * Holds the last success payload of any kind: an id, a reaction, a boxed Boolean or Long,
         * a Group, or a marker string.
         */
        Object value;
        /**
         * Neither field is ever reset, so a reused Got keeps stale values until a later call
         * overwrites them. Assertions on error after a successful call rely on this.
         */
        String error;
        @Override public void onPublished(String id) { value = id; }
        @Override public void onResult(String reaction) { value = reaction; }
        /**
         * Booleans and longs arrive boxed, which is why assertions compare against true, false or
         * 1L rather than 1.
         */
        @Override public void onResult(boolean b) { value = b; }
        @Override public void onResult(long n) { value = n; }
        @Override public void onResult(Group g) { value = g; }
        @Override public void onDone() { value = "done"; }
        /**
         * Only the call id is kept and the room URL is dropped. onStarted does the same with the
         * stream id.
         */
        @Override public void onCreated(String callId, String roomUrl) { value = callId; }
        @Override public void onSent() { value = "sent"; }
        @Override public void onStarted(String streamId, String roomUrl) { value = streamId; }
        @Override public void onError(String message) { error = message; }
    }

    /**
     * Publishes a text-only post, with every media and optional argument null or 0. It returns the
     * id from onPublished, or null if publishing failed.
     */
    private String post(User author, String text) {
        Got g = new Got();
        new FeedRepository().publishPost(text, author.id, author.name, null, null, null, null, null, 0, null,
                null, null, 0, g);
        idle();
        return (String) g.value;
    }

    /**
     * Reads the stored post back through the same mapper the app uses, so assertions see the
     * fields as screens do.
     */
    private static Post mapped(String postId) {
        return FeedRepository.mapPost(doc("posts/" + postId));
    }

    /** Adds n documents "old 0" .. "old n-1", in that order, straight to the store. */
    private static void addOld(CollectionReference into, int n) {
        // Writes are fired without waiting. Each one gets a server timestamp, so "old 0" is
        // oldest, and callers idle before relying on them.
        for (int i = 0; i < n; i++) {
            Map<String, Object> m = new HashMap<>();
            m.put("text", "old " + i);
            m.put("createdAt", FieldValue.serverTimestamp());
            into.add(m);
        }
    }

    private static long count(String path, String field) {
        // A missing document or field reads as 0, so a counter never created and one brought down
        // to zero look the same. Dotted names like "reactionCounts.like" read an entry of a nested
        // map.
        Long n = doc(path).getLong(field);
        return n != null ? n : 0L;
    }

    // ── feed ──────────────────────────────────────────────────────────────────

    @Test
    public void feedListsPostsNewestFirstWithTheViewersReaction() {
        User ann = signUp("Ann");
        List<List<Post>> seen = new ArrayList<>();
        // The listener is registered before any post exists, so every change adds a snapshot to
        // seen. Only the last snapshot is checked.
        ListenerRegistration reg = new FeedRepository().listenFeed(ann.id, new FeedRepository.FeedCallback() {
            @Override public void onResult(List<Post> posts) { seen.add(posts); }
            @Override public void onError(String message) { throw new AssertionError(message); }
        });
        String first = post(ann, "first");
        // The surrounding spaces are expected to be trimmed away, as checked on the stored text
        // below.
        String second = post(ann, "  second  ");
        Got r = new Got();
        new ReactionRepository().setReaction(mapped(first), ann.id, "love", r);
        idle();
        // Blank text is rejected even with an image URL, and the error is set synchronously,
        // before any idle().
        new FeedRepository().publishPost("   ", ann.id, ann.name, "https://x/img.jpg", null, null, null, null, 0,
                null, null, null, 0, r);
        assertEquals("Write something first.", r.error);
        idle();

        List<Post> last = seen.get(seen.size() - 1);
        assertEquals(Arrays.asList(second, first), Arrays.asList(last.get(0).id, last.get(1).id));
        assertEquals("second", last.get(0).text);
        assertEquals("love", last.get(1).myReaction);
        // An empty string, not null, marks a post the viewer hasn't reacted to.
        assertEquals("", last.get(0).myReaction);
        // After remove(), publishing "third" adds no snapshot, so the last list seen stays equal
        // to the one captured above.
        reg.remove();
        post(ann, "third");
        assertEquals(last, seen.get(seen.size() - 1));
    }

    @Test
    public void postsByUserAndShareOfAShareAndLivePost() {
        User ann = signUp("Ann");
        User bo = signUp("Bo");
        String original = post(ann, "hello");
        // Bo's post exists so that getPostsByUser must filter by author.
        post(bo, "other");
        Got g = new Got();
        new FeedRepository().publishShare(mapped(original), bo.id, bo.name, g);
        idle();
        // This shares Bo's share. The result is expected to point at the original post, its author
        // and its text, not at the intermediate share, so the chain collapses to one level.
        new FeedRepository().publishShare(mapped((String) g.value), ann.id, ann.name, g);
        idle();
        Post shareOfShare = mapped((String) g.value);
        assertEquals(original, shareOfShare.sharedPostId);
        assertEquals("Ann", shareOfShare.sharedAuthorName);
        assertEquals("hello", shareOfShare.sharedText);

        // A null text is expected to give the default "is live now!" text.
        new FeedRepository().publishLivePost(null, ann.id, ann.name, "stream-1", g);
        idle();
        Post live = mapped((String) g.value);
        assertTrue(live.isLivePost());
        assertEquals("is live now!", live.text);
        assertEquals("stream-1", live.streamId);

        List<Post> mine = new ArrayList<>();
        new FeedRepository().getPostsByUser(ann.id, bo.id, new FeedRepository.FeedCallback() {
            @Override public void onResult(List<Post> posts) { mine.addAll(posts); }
            @Override public void onError(String message) { throw new AssertionError(message); }
        });
        idle();
        // Ann owns three posts: the original, the share of a share and the live post. Bo's own
        // post and Bo's share are excluded. The newest is first, so the live post is at index 0
        // and the original at index 2.
        assertEquals(3, mine.size());
        assertEquals(live.id, mine.get(0).id);
        assertEquals(original, mine.get(2).id);
    }

    // ── reactions ─────────────────────────────────────────────────────────────

    @Test
    public void reactionSetSwitchAndSameAgainRemoves() {
        User ann = signUp("Ann");
        String id = post(ann, "hi");
        Post p = mapped(id);
        ReactionRepository repo = new ReactionRepository();
        Got g = new Got();

        repo.setReaction(p, ann.id, "like", g);
        idle();
        // The tally is read through the nested reactionCounts map on the post document.
        assertEquals(1, count("posts/" + id, "reactionCounts.like"));
        repo.setReaction(p, ann.id, "wow", g);
        idle();
        assertEquals("wow", g.value);
        assertEquals(0, count("posts/" + id, "reactionCounts.like"));
        assertEquals(1, count("posts/" + id, "reactionCounts.wow"));
        // Switching from like to wow moves the count between kinds while the total likeCount stays
        // at 1.
        assertEquals(1, count("posts/" + id, "likeCount"));
        // Choosing the same reaction again removes it: the callback gives "" and both the wow
        // count and the total drop to 0.
        repo.setReaction(p, ann.id, "wow", g);
        idle();
        assertEquals("", g.value);
        assertEquals(0, count("posts/" + id, "reactionCounts.wow"));
        assertEquals(0, count("posts/" + id, "likeCount"));
        assertEquals(0L, p.likeCount);
    }

    @Test
    public void legacyLikeReadsAsLikeAndConvergesOnChange() {
        User ann = signUp("Ann");
        String id = post(ann, "hi");
        Got g = new Got();
        // toggleLike stores the older like form. true means the post is now liked.
        new SocialRepository().toggleLike(mapped(id), ann.id, g);
        idle();
        assertEquals(true, g.value);

        List<Post> posts = new ArrayList<>(Arrays.asList(mapped(id)));
        new ReactionRepository().markReactions(posts, ann.id, new ReactionRepository.MarkCallback() {
            @Override public void onResult(List<Post> p) {}
            @Override public void onError(String message) {}
        });
        idle();
        // markReactions fills myReaction in place on the given list, and the assertion reads that
        // list, not the callback's. The legacy like shows as "like".
        assertEquals("like", posts.get(0).myReaction);

        new ReactionRepository().setReaction(posts.get(0), ann.id, "haha", g);
        idle();
        // Changing to "haha" removes the legacy like document while the total stays 1, so the old
        // like is converted and not counted twice.
        assertFalse(doc("likes/" + ann.id + "_" + id).exists());
        assertEquals(1, count("posts/" + id, "likeCount"));
        assertEquals(1, count("posts/" + id, "reactionCounts.haha"));
    }

    @Test
    public void reactionOrLikeOnAMissingPostFailsAndWritesNothing() {
        User ann = signUp("Ann");
        // This Post has an id with no document behind it.
        Post ghost = new Post();
        ghost.id = "missing";
        Got g = new Got();
        new ReactionRepository().setReaction(ghost, ann.id, "like", g);
        idle();
        assertTrue(g.error.startsWith("Couldn't update reaction"));
        assertFalse(doc("reactions/" + ann.id + "_missing").exists());
        new SocialRepository().toggleLike(ghost, ann.id, g);
        idle();
        // Only the absence of a like document is checked here; the toggle's callback value is not
        // asserted.
        assertFalse(doc("likes/" + ann.id + "_missing").exists());
    }

    // ── social ────────────────────────────────────────────────────────────────

    @Test
    public void followCountsListsAndSearch() {
        User ann = signUp("Ann Lee");
        User bo = signUp("Bo");
        SocialRepository social = new SocialRepository();
        Got g = new Got();
        // The follower comes first and the followee second, as the follower count landing on Ann
        // shows.
        social.toggleFollow(bo.id, ann.id, g);
        idle();
        assertEquals(true, g.value);
        assertEquals(1, count("users/" + ann.id, "followerCount"));
        social.followerCount(ann.id, g);
        idle();
        assertEquals(1L, g.value);
        social.isFollowing(bo.id, ann.id, g);
        idle();
        assertEquals(true, g.value);

        List<User> following = new ArrayList<>();
        List<User> found = new ArrayList<>();
        SocialRepository.UserListCallback into = new SocialRepository.UserListCallback() {
            // One callback serves two calls. The first non-empty delivery fills following and the
            // next fills found, which relies on listFollowing returning Ann.
            @Override public void onResult(List<User> users) { (following.isEmpty() ? following : found).addAll(users); }
            @Override public void onError(String message) { throw new AssertionError(message); }
        };
        social.listFollowing(bo.id, into);
        idle();
        // The search is expected to be case-insensitive and to match a later word of the name:
        // "LEE" finds "Ann Lee".
        social.searchUsers("LEE", into);
        idle();
        assertEquals(ann.id, following.get(0).id);
        assertEquals(1, found.size());
        assertEquals("Ann Lee", found.get(0).name);

        social.toggleFollow(bo.id, ann.id, g);
        idle();
        assertEquals(false, g.value);
        assertEquals(0, count("users/" + ann.id, "followerCount"));
        // Following a user with no document must leave no follow document behind.
        social.toggleFollow(bo.id, "nobody", g);
        idle();
        assertFalse(doc("follows/" + bo.id + "_nobody").exists());
    }

    @Test
    public void searchFindsAUserPastTheFirstHundred() {
        // The ids are zero-padded, "a000" to "a099", so they sort in number order. All hundred
        // names come before "Zed Quill", so a search that stopped at the first hundred users would
        // miss it.
        for (int i = 0; i < 100; i++) db.collection("users").document(String.format("a%03d", i)).set(name("Ann " + i));
        db.collection("users").document("zz").set(name("Zed Quill"));
        List<User> found = new ArrayList<>();
        new SocialRepository().searchUsers("quill", new SocialRepository.UserListCallback() {
            @Override public void onResult(List<User> users) { found.addAll(users); }
            @Override public void onError(String message) { throw new AssertionError(message); }
        });
        idle();
        assertEquals(1, found.size());
        assertEquals("zz", found.get(0).id);
    }

    /**
     * A bare user document that holds only a display name.
     */
    private static Map<String, Object> name(String displayName) {
        Map<String, Object> m = new HashMap<>();
        m.put("displayName", displayName);
        return m;
    }

    @Test
    public void blockUnblockAndList() {
        User ann = signUp("Ann");
        SocialRepository social = new SocialRepository();
        Got g = new Got();
        social.blockUser(ann.id, "x", g);
        idle();
        // Blocking the same user twice must still list a single entry.
        social.blockUser(ann.id, "x", g);
        idle();
        List<String> blocked = new ArrayList<>();
        SocialRepository.BlockListCallback into = new SocialRepository.BlockListCallback() {
            @Override public void onResult(List<String> ids) { blocked.clear(); blocked.addAll(ids); }
            @Override public void onError(String message) { throw new AssertionError(message); }
        };
        social.getBlockedIds(ann.id, into);
        idle();
        assertEquals(Arrays.asList("x"), blocked);
        social.unblockUser(ann.id, "x", g);
        idle();
        // After unblocking, the callback reports false, meaning the user is no longer blocked.
        assertEquals(false, g.value);
        social.getBlockedIds(ann.id, into);
        idle();
        assertTrue(blocked.isEmpty());
        // A blocker with no user document is expected to fail with an error.
        social.blockUser("no-such-user", "x", g);
        idle();
        assertTrue(g.error != null);
    }

    // ── comments ──────────────────────────────────────────────────────────────

    @Test
    public void commentsKeepTheCountInStep() {
        User ann = signUp("Ann");
        String id = post(ann, "hi");
        List<Comment> seen = new ArrayList<>();
        new CommentRepository().listenComments(id, new CommentRepository.CommentCallback() {
            @Override public void onResult(List<Comment> c) { seen.clear(); seen.addAll(c); }
            @Override public void onError(String message) { throw new AssertionError(message); }
        });
        Got g = new Got();
        CommentRepository repo = new CommentRepository();
        // The spaces around " first " are expected to be trimmed, as the text check below shows.
        repo.addComment(id, ann.id, ann.name, " first ", g);
        idle();
        repo.addComment(id, ann.id, ann.name, "second", g);
        idle();
        // A blank comment is rejected synchronously, before any write, so commentCount stays at 2.
        repo.addComment(id, ann.id, ann.name, "  ", g);
        assertEquals("Write a comment first.", g.error);
        assertEquals(2, count("posts/" + id, "commentCount"));
        assertEquals(Arrays.asList("first", "second"), Arrays.asList(seen.get(0).text, seen.get(1).text));

        // A comment on a missing post fails with this prefix and leaves its comments subcollection
        // empty.
        repo.addComment("missing", ann.id, ann.name, "hello", g);
        idle();
        assertTrue(g.error.startsWith("Couldn't post the comment"));
        assertTrue(query(db.collection("posts").document("missing").collection("comments")).isEmpty());
    }

    @Test
    public void aPostPastTwoHundredCommentsStillShowsTheNewest() {
        User ann = signUp("Ann");
        String id = post(ann, "hi");
        // The 200 older comments are written before listening starts, so the window is already
        // full when "newest" arrives.
        addOld(db.collection("posts").document(id).collection("comments"), 200);
        List<Comment> seen = new ArrayList<>();
        new CommentRepository().listenComments(id, new CommentRepository.CommentCallback() {
            @Override public void onResult(List<Comment> c) { seen.clear(); seen.addAll(c); }
            @Override public void onError(String message) { throw new AssertionError(message); }
        });
        new CommentRepository().addComment(id, ann.id, ann.name, "newest", new Got());
        idle();
        assertEquals(200, seen.size());
        // The list is oldest first and keeps the latest 200, so "newest" sits at index 199 and
        // "old 0" drops out.
        assertEquals("newest", seen.get(199).text);
    }

    // ── groups ────────────────────────────────────────────────────────────────

    @Test
    public void groupCreateMessagesMembersAndRename() {
        GroupRepository repo = new GroupRepository();
        Got g = new Got();
        // The creator "a" listed among the members does not count toward the two. ["a","b"] fails,
        // while ["b","c"] plus creator "a" succeeds.
        repo.createGroup("Crew", null, Arrays.asList("a", "b"), "a", "A", g);
        assertEquals("Add at least 2 people to make a group.", g.error);
        repo.createGroup("Crew", null, Arrays.asList("b", "c"), "a", "A", g);
        idle();
        Group group = (Group) g.value;
        assertTrue(group.isAdmin("a"));
        assertTrue(group.isMember("c"));

        List<Group> mine = new ArrayList<>();
        // The listener is registered for "c", who is removed below, so the list ends up empty.
        repo.listenMyGroups("c", new GroupRepository.GroupListCallback() {
            @Override public void onResult(List<Group> groups) { mine.clear(); mine.addAll(groups); }
            @Override public void onError(String msg) { throw new AssertionError(msg); }
        });
        List<GroupMessage> msgs = new ArrayList<>();
        repo.listenMessages(group.id, new GroupRepository.MessagesCallback() {
            @Override public void onResult(List<GroupMessage> m) { msgs.clear(); msgs.addAll(m); }
            @Override public void onError(String msg) { throw new AssertionError(msg); }
        });
        repo.sendMessage(group.id, "a", "A", "hi all", null, null, null, null, null, 0, null, null, null, 0, g);
        idle();
        // Empty text is accepted when the message carries a file and a voice URL. The 7 here comes
        // back as durationSec.
        repo.sendMessage(group.id, "b", "B", "", null, null, null, null, "a.pdf", 10, "application/pdf",
                "https://x/v.m4a", null, 7, g);
        idle();
        // A whitespace-only message with no attachment fails synchronously with no write.
        repo.sendMessage(group.id, "b", "B", " ", null, null, null, null, null, 0, null, null, null, 0, g);
        assertEquals("Nothing to send.", g.error);
        // The name is trimmed to "Crew 2". Removing "c" and adding "d" leaves a, b and d, which is
        // three members.
        repo.updateName(group.id, " Crew 2 ", g);
        repo.removeMember(group.id, "c", g);
        idle();
        repo.addMember(group.id, "d", g);
        idle();

        assertEquals(2, msgs.size());
        assertEquals("hi all", msgs.get(0).text);
        assertTrue(msgs.get(1).hasVoice());
        assertEquals(7, msgs.get(1).durationSec);
        assertTrue(mine.isEmpty());
        repo.getGroup(group.id, g);
        idle();
        Group now = (Group) g.value;
        assertEquals("Crew 2", now.groupName);
        assertEquals(3, now.memberIds.size());
        assertTrue(now.isMember("d"));
    }

    @Test
    public void aChatPastFiveHundredMessagesStillShowsTheNewest() {
        GroupRepository repo = new GroupRepository();
        Got g = new Got();
        repo.createGroup("Crew", null, Arrays.asList("b", "c"), "a", "A", g);
        idle();
        String id = ((Group) g.value).id;
        // There are 500 older messages plus one new one, so the 500-message window drops "old 0".
        // "old 1" comes first and "newest" last.
        addOld(db.collection("groups").document(id).collection("messages"), 500);
        List<GroupMessage> msgs = new ArrayList<>();
        repo.listenMessages(id, new GroupRepository.MessagesCallback() {
            @Override public void onResult(List<GroupMessage> m) { msgs.clear(); msgs.addAll(m); }
            @Override public void onError(String msg) { throw new AssertionError(msg); }
        });
        repo.sendMessage(id, "b", "B", "newest", null, null, null, null, null, 0, null, null, null, 0, g);
        idle();
        assertEquals(500, msgs.size());
        assertEquals("old 1", msgs.get(0).text);
        assertEquals("newest", msgs.get(499).text);
    }

    // ── calls ─────────────────────────────────────────────────────────────────

    @Test
    public void oneToOneCallRingsOnceAndRespectsBlocks() {
        User ann = signUp("Ann");
        User bo = signUp("Bo");
        CallRepository calls = new CallRepository();
        List<String> rung = new ArrayList<>();
        // Bo listens before the call starts, so the ring is captured. Each entry records the
        // caller name and the type string.
        calls.listenIncoming(bo.id, (callId, callerId, callerName, roomUrl, type) -> rung.add(callerName + ":" + type));
        Got g = new Got();
        calls.startCall(ann, bo.id, CallRepository.TYPE_VIDEO, g);
        idle();
        String callId = (String) g.value;
        assertEquals(Arrays.asList("Ann:video"), rung);

        List<String> statuses = new ArrayList<>();
        calls.listenStatus(callId, new CallRepository.StatusListener() {
            @Override public void onStatus(String status) { statuses.add(status); }
            @Override public void onError(String error) { throw new AssertionError(error); }
        });
        idle();
        calls.setStatus(callId, "accepted");
        idle();
        assertEquals(Arrays.asList("ringing", "accepted"), statuses);
        // The status listener sees "ringing" then "accepted", while rung stays at one, so a status
        // change does not ring again.
        assertEquals(1, rung.size());

        // Once Bo blocks Ann, her next call is expected to fail with the plain "unavailable"
        // message.
        new SocialRepository().blockUser(bo.id, ann.id, new Got());
        idle();
        Got blocked = new Got();
        calls.startCall(ann, bo.id, CallRepository.TYPE_VOICE, blocked);
        idle();
        assertEquals("unavailable", blocked.error);
        calls.startCall(ann, "nobody", CallRepository.TYPE_VOICE, blocked);
        idle();
        assertEquals("That user no longer exists.", blocked.error);
    }

    @Test
    public void groupCallInvitesParticipantsAndActiveState() {
        User ann = signUp("Ann");
        CallRepository calls = new CallRepository();
        List<String> invited = new ArrayList<>();
        // Ann also listens, and as the caller she is expected not to be invited, so only "Crew" is
        // recorded.
        calls.listenGroupInvites("b", (callId, callerName, groupId, groupName, roomUrl, type) -> invited.add(groupName));
        calls.listenGroupInvites(ann.id, (callId, callerName, groupId, groupName, roomUrl, type) -> invited.add("self"));
        // -1 marks that the group-call listener has not fired yet.
        int[] active = {-1};
        calls.listenGroupCall("g1", new CallRepository.GroupCallListener() {
            @Override public void onActive(String callId, String roomUrl, String type, int participantCount) {
                active[0] = participantCount;
            }
            @Override public void onNone() { active[0] = 0; }
        });
        Got g = new Got();
        calls.startGroupCall(ann, "g1", "Crew", Arrays.asList(ann.id, "b", "c"), CallRepository.TYPE_VOICE, g);
        idle();
        String callId = (String) g.value;
        assertEquals(Arrays.asList("Crew"), invited);
        // The caller counts as the first participant.
        assertEquals(1, active[0]);

        calls.joinGroupCall(callId, "b");
        // Joining twice counts once, so the total becomes 2. Clearing b's invite leaves only "c",
        // since Ann as the caller was never in inviteIds.
        calls.joinGroupCall(callId, "b");
        calls.clearGroupInvite(callId, "b");
        idle();
        assertEquals(2, active[0]);
        assertEquals(Arrays.asList("c"), doc("calls/" + callId).get("inviteIds"));
        calls.leaveGroupCall(callId, "b");
        // After b leaves, the one-off count is 1.
        calls.getParticipantCount(callId, n -> active[0] = n);
        idle();
        assertEquals(1, active[0]);
        // Ending the call makes the group-call listener report onNone, which sets the count to 0.
        calls.setStatus(callId, "ended");
        idle();
        assertEquals(0, active[0]);
    }

    // ── live ──────────────────────────────────────────────────────────────────

    @Test
    public void giftMovesCoinsWithTwoLedgerEntriesAndTooBigAGiftWritesNothing() {
        User host = signUp("Host");
        User fan = signUp("Fan");
        LiveRepository live = new LiveRepository();
        Got g = new Got();
        live.startStream(host, "Show", g);
        idle();
        String streamId = (String) g.value;
        List<String> gifts = new ArrayList<>();
        // The listener records the sender's name and the gift name for each gift event.
        live.listenGifts(streamId, (sender, gift, at) -> gifts.add(sender + " " + gift.name));

        live.sendGift(streamId, host.id, fan, LiveRepository.Gift.STAR, g);
        idle();
        assertEquals("sent", g.value);
        // Sign-up gives 100 coins, as the missing-streamer test confirms. The Star moves 50: fan
        // 100 → 50, host 100 → 150, and 50 each to lifetime earnings and the stream total.
        assertEquals(50, count("users/" + fan.id, "coinBalance"));
        assertEquals(150, count("users/" + host.id, "coinBalance"));
        assertEquals(50, count("users/" + host.id, "lifetimeEarned"));
        assertEquals(50, count("live-streams/" + streamId, "totalCoins"));
        assertEquals(Arrays.asList("Fan Star"), gifts);
        // After this one gift the fan's ledger holds two entries.
        assertEquals(2, query(db.collection("coinTransactions").document(fan.id).collection("entries")).size());

        // The Crown costs more than the 50 left. The error quotes the balance, and no balance or
        // gift event changes.
        live.sendGift(streamId, host.id, fan, LiveRepository.Gift.CROWN, g);
        idle();
        assertEquals("Not enough coins — you have 50.", g.error);
        assertEquals(50, count("users/" + fan.id, "coinBalance"));
        assertEquals(150, count("users/" + host.id, "coinBalance"));
        assertEquals(1, gifts.size());
    }

    @Test
    public void giftToAMissingStreamerWritesNothing() {
        User fan = signUp("Fan");
        Got g = new Got();
        // The streamer "nobody" has no document, so the gift fails: the fan keeps 100 coins and no
        // gift document is written for the stream.
        new LiveRepository().sendGift("s1", "nobody", fan, LiveRepository.Gift.ROSE, g);
        idle();
        assertTrue(g.error.startsWith("Couldn't send the gift"));
        assertEquals(100, count("users/" + fan.id, "coinBalance"));
        assertTrue(query(db.collection("live-streams").document("s1").collection("gifts")).isEmpty());
    }

    @Test
    public void streamViewersFloorAtZeroAndEndingFlipsTheFeedPost() {
        User host = signUp("Host");
        LiveRepository live = new LiveRepository();
        Got g = new Got();
        live.startStream(host, "Show", g);
        idle();
        String streamId = (String) g.value;
        live.joinStream(streamId);
        // One join and two leaves: the count is expected to stop at 0, not go to -1.
        live.leaveStream(streamId);
        live.leaveStream(streamId);
        idle();
        assertEquals(0, count("live-streams/" + streamId, "viewerCount"));

        live.endStream(streamId);
        idle();
        assertEquals("ended", doc("live-streams/" + streamId).getString("status"));
        // Ending the stream also updates the feed post that carries this streamId.
        DocumentSnapshot post = query(db.collection("posts").whereEqualTo("streamId", streamId)).get(0);
        assertEquals("ended", post.getString("streamStatus"));
    }

    @Test
    public void followerCountPurchaseAndBalance() {
        User ann = signUp("Ann");
        LiveRepository live = new LiveRepository();
        Got g = new Got();
        LiveRepository.FollowersCallback followers = new LiveRepository.FollowersCallback() {
            @Override public void onResult(long n) { g.value = n; }
            @Override public void onError(String message) { g.error = message; }
        };
        live.getFollowerCount(ann.id, followers);
        idle();
        // A new user with no followers reads 0.
        assertEquals(0L, g.value);
        // Without the stored count, follow documents are counted.
        Map<String, Object> noCount = new HashMap<>();
        noCount.put("displayName", "Old");
        await(db.collection("users").document("old").set(noCount));
        new SocialRepository().toggleFollow(ann.id, "old", new Got());
        idle();
        // Writing the document again after the follow overwrites it, so no stored count remains
        // and the result must come from follow documents.
        await(db.collection("users").document("old").set(noCount));
        live.getFollowerCount("old", followers);
        idle();
        assertEquals(1L, g.value);

        live.creditPurchase(ann.id, 500, g);
        idle();
        live.refreshCoins(ann.id, g);
        idle();
        // 100 from sign-up plus the 500 purchase gives 600.
        assertEquals(600L, g.value);
        // A purchase for a user with no document creates neither a balance nor a ledger entry.
        live.creditPurchase("nobody", 500, g);
        idle();
        assertNull(doc("users/nobody").getLong("coinBalance"));
        assertEquals(0, query(db.collection("coinTransactions").document("nobody").collection("entries")).size());
    }
}
