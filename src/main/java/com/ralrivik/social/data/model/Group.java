/*
 * Holds a group chat's name, icon, member and admin uid lists, and its creator. mapGroup builds
 * one from a Firestore document. The constructor replaces a null name or list with an empty value,
 * so isAdmin, isMember and initials never hit null.
 */
package com.ralrivik.social.data.model;

import com.google.firebase.firestore.DocumentSnapshot;

import java.util.ArrayList;
import java.util.List;

/**
 * A group chat.
 */
public class Group {
    public final String id;
    public String groupName;
    public String groupIconUrl;          // nullable
    public List<String> memberIds;
    public List<String> admins;
    public final String createdBy;
    public final long createdAt;         // millis

    public Group(String id, String groupName, String groupIconUrl,
                 List<String> memberIds, List<String> admins,
                 String createdBy, long createdAt) {
        this.id = id;
        // A null name becomes empty, so initials returns "?".
        this.groupName = groupName != null ? groupName : "";
        this.groupIconUrl = groupIconUrl;
        // Null lists become new empty lists, so the contains checks below always have a list.
        this.memberIds = memberIds != null ? memberIds : new ArrayList<>();
        this.admins = admins != null ? admins : new ArrayList<>();
        this.createdBy = createdBy;
        this.createdAt = createdAt;
    }

    /** True if the given uid is a group admin. */
    public boolean isAdmin(String uid) {
        // A null uid is never an admin.
        return uid != null && admins.contains(uid);
    }

    /** True if the given uid is a member of the group. */
    public boolean isMember(String uid) {
        return uid != null && memberIds.contains(uid);
    }

    /** Two-letter initials fallback for the group avatar circle. */
    public String initials() {
        StringBuilder sb = new StringBuilder();
        // Splits on single spaces and skips the empty pieces from repeated spaces. Example: "book
        // club team" gives "BC".
        for (String p : groupName.split(" ")) {
            if (!p.isEmpty() && sb.length() < 2) sb.append(Character.toUpperCase(p.charAt(0)));
        }
        return sb.length() == 0 ? "?" : sb.toString();
    }

    public static Group mapGroup(String id, DocumentSnapshot d) {
        String name = d.getString("groupName");
        String icon = d.getString("groupIconUrl");

        List<String> members = new ArrayList<>();
        Object rawMembers = d.get("memberIds");
        // A missing or non-list field leaves the list empty. Null entries are dropped, and other
        // values go through String.valueOf, so the number 42 becomes "42".
        if (rawMembers instanceof List) {
            for (Object o : (List<?>) rawMembers) if (o != null) members.add(String.valueOf(o));
        }

        List<String> admins = new ArrayList<>();
        Object rawAdmins = d.get("admins");
        if (rawAdmins instanceof List) {
            for (Object o : (List<?>) rawAdmins) if (o != null) admins.add(String.valueOf(o));
        }

        String createdBy = d.getString("createdBy");
        long createdAt = 0L;
        // A missing createdAt timestamp leaves createdAt at 0.
        if (d.getTimestamp("createdAt") != null) {
            createdAt = d.getTimestamp("createdAt").toDate().getTime();
        }
        return new Group(id, name, icon, members, admins, createdBy, createdAt);
    }
}
