package com.daldenia.cn;

import android.net.Uri;

import java.util.regex.Pattern;

/**
 * Group invite links and small text helpers shared by the group code. An invite link is
 * daldenia://grouproom/join?t=TOKEN, or an http(s) link whose last segment is join or
 * group_join_room.php with the same t parameter.
 */
final class GroupRoomLinks {
    private static final Pattern TOKEN = Pattern.compile("[A-Za-z0-9_-]{8,64}");
    private static final long BACKOFF_BASE_MS = 1_000L;
    private static final long BACKOFF_MAX_MS = 60_000L;

    private GroupRoomLinks() {
    }

    static boolean valid(String token) {
        return token != null && TOKEN.matcher(token).matches();
    }

    /** The invite token a link carries, or null when the text is no invite link. */
    static String token(String link) {
        if (link == null || link.trim().isEmpty()) return null;
        Uri uri;
        try {
            uri = Uri.parse(link.trim());
        } catch (Exception e) {
            return null;
        }
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
        boolean invite;
        if ("daldenia".equals(scheme)) {
            invite = "grouproom".equals(uri.getHost()) && "/join".equals(uri.getPath());
        } else if ("http".equals(scheme) || "https".equals(scheme)) {
            String page = uri.getLastPathSegment();
            invite = "join".equals(page) || "group_join_room.php".equals(page);
        } else {
            invite = false;
        }
        if (!invite || uri.isOpaque()) return null;
        String token = uri.getQueryParameter("t");
        return valid(token) ? token : null;
    }

    /** At most max code points; a clipped text ends in "…". Null reads as empty. */
    static String clip(String text, int max) {
        if (text == null) return "";
        String trimmed = text.trim();
        if (trimmed.codePointCount(0, trimmed.length()) <= max) return trimmed;
        return trimmed.substring(0, trimmed.offsetByCodePoints(0, max)) + "…";
    }

    /**
     * Reconnect delay for the given failure count: 1 s doubling up to 60 s, each with jitter of
     * up to half its length taken off (random in [0, 1)).
     */
    static long backoffMs(int attempt, double random) {
        long delay = BACKOFF_BASE_MS << Math.min(Math.max(attempt, 0), 6);
        delay = Math.min(delay, BACKOFF_MAX_MS);
        return delay - (long) (delay * 0.5 * Math.max(0d, Math.min(1d, random)));
    }
}
