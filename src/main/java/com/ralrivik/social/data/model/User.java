package com.ralrivik.social.data.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A user profile.
 * `blockedIds` is a list of uids this user has blocked.
 */
public class User {
    public final String id;
    public final String name;
    public final String handle;
    public final String bio;
    public final long   createdAt;   // millis
    /** The account's email. */
    public final String email;
    /** Profile photo URL (nullable). */
    public final String photoUrl;
    /** Uids this user has blocked. */
    public final List<String> blockedIds;
    public long followerCount;

    // ── Creator program ──────────────────────────────────────────────────────
    public long   coinBalance;            // current spendable balance
    public long   lifetimeEarned;         // total ever earned
    public String inviteCode;             // referral code this user shares

    public User(String id, String name, String handle, String bio, long createdAt) {
        this(id, name, handle, bio, createdAt, "", null, new ArrayList<>());
    }

    public User(String id, String name, String handle, String bio,
                long createdAt, String email, String photoUrl, List<String> blockedIds) {
        this.id = id;
        this.name = name;
        this.handle = handle;
        this.bio = bio;
        this.createdAt = createdAt;
        this.email = email;
        this.photoUrl = photoUrl;
        this.blockedIds = blockedIds != null ? blockedIds : new ArrayList<>();
        this.followerCount = 0L;
        this.coinBalance = 0L;
        this.lifetimeEarned = 0L;
    }

    /** Build a default handle from the email local-part, e.g. "Sample.User2k@x.com" -> "sampleuser2k". */
    public static String handleFor(String email, String uid) {
        String local = "";
        if (email != null && email.contains("@")) local = email.substring(0, email.indexOf('@'));
        local = local.toLowerCase().replaceAll("[^a-z0-9]", "");
        if (local.isEmpty()) local = "user" + Math.abs(uid.hashCode() % 100000);
        return local;
    }

    /** Two-letter initials fallback for the avatar circle. */
    public String initials() {
        StringBuilder sb = new StringBuilder();
        for (String p : name.split(" ")) {
            if (!p.isEmpty() && sb.length() < 2) sb.append(Character.toUpperCase(p.charAt(0)));
        }
        return sb.length() == 0 ? "?" : sb.toString();
    }

    /** True if this user has blocked the given uid. */
    public boolean hasBlocked(String otherId) {
        return otherId != null && blockedIds.contains(otherId);
    }
}
