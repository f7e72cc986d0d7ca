/*
 * Defines the six reaction type keys, their display order and an emoji lookup. Unknown types fall
 * back to the like emoji, and isValid accepts only the six keys.
 */
package com.ralrivik.social.data.model;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Allowed post reaction types and their emoji.
 */
public final class Reaction {
    public static final String LIKE  = "like";
    public static final String LOVE  = "love";
    public static final String HAHA  = "haha";
    public static final String WOW   = "wow";
    public static final String SAD   = "sad";
    public static final String ANGRY = "angry";

    /** Display order of the reaction types. */
    public static final List<String> ORDER =
            Collections.unmodifiableList(Arrays.asList(LIKE, LOVE, HAHA, WOW, SAD, ANGRY));

    /**
     * Filled once in the static block below, then wrapped so it cannot be changed.
     */
    private static final Map<String, String> EMOJI;
    static {
        Map<String, String> m = new HashMap<>();
        m.put(LIKE, "\uD83D\uDC4D");   // 👍
        m.put(LOVE, "\u2764\uFE0F");   // ❤️
        m.put(HAHA, "\uD83D\uDE02");   // 😂
        m.put(WOW,  "\uD83D\uDE2E");   // 😮
        m.put(SAD,  "\uD83D\uDE22");   // 😢
        m.put(ANGRY,"\uD83D\uDE21");   // 😡
        EMOJI = Collections.unmodifiableMap(m);
    }

    private Reaction() {}

    /** Emoji for a reaction type (falls back to 👍). */
    public static String emoji(String type) {
        String e = EMOJI.get(type);
        // A null or unknown type returns the LIKE emoji, so callers always get a non-null string.
        return e != null ? e : EMOJI.get(LIKE);
    }

    /**
     * Only the six keys are valid. A null type returns false.
     */
    public static boolean isValid(String type) { return EMOJI.containsKey(type); }
}
