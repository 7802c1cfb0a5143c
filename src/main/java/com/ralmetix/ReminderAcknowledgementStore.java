/*
 * Keeps two kinds of state in one private preferences file: a true flag for each acknowledged
 * occurrence and a JSON array of queued acknowledgement events. record parses the targets, sets a
 * flag for each valid target and appends an event carrying the action and the current time,
 * writing both in one edit. isAcknowledged reads a flag back, and consumeEvents hands out the
 * queue and resets it. record and consumeEvents are synchronized on the class, so a drain cannot
 * fall between a record's read and write of the queue.
 */
package com.ralmetix;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Remembers which reminder occurrences were acknowledged (tapped, done, dismissed or marked by the
 * page) and queues an event for each, which the page collects through
 * consumeReminderAcknowledgements.
 */
final class ReminderAcknowledgementStore {
    private static final String PREFS = "reef_reminder_acks";
    private static final String KEY_EVENTS = "events";
    private static final String ACK_PREFIX = "ack_";

    private ReminderAcknowledgementStore() {}

    /**
     * Targets without a profile or source, or without a positive time, are skipped. Null, blank or
     * unparseable JSON records nothing.
     */
    static synchronized void record(Context context, String targetsJson, String action) {
        if (targetsJson == null || targetsJson.isBlank()) return;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        try {
            JSONArray targets = new JSONArray(targetsJson);
            // Events are appended to the stored queue, so they pile up until consumeEvents drains
            // them.
            JSONArray events = new JSONArray(prefs.getString(KEY_EVENTS, "[]"));
            SharedPreferences.Editor editor = prefs.edit();
            long now = System.currentTimeMillis();
            for (int i = 0; i < targets.length(); i++) {
                JSONObject target = targets.optJSONObject(i);
                if (target == null) continue;
                String profileId = target.optString("profileId", "");
                // A missing type becomes "custom", and isAcknowledged finds the flag only when
                // asked with that same type.
                String type = target.optString("type", "custom");
                String sourceId = target.optString("sourceId", "");
                long occurrenceAt = target.optLong("occurrenceAt", 0L);
                if (profileId.isBlank() || sourceId.isBlank() || occurrenceAt <= 0) continue;
                editor.putBoolean(key(profileId, type, sourceId, occurrenceAt), true);
                JSONObject event = new JSONObject();
                event.put("profileId", profileId);
                event.put("type", type);
                event.put("sourceId", sourceId);
                event.put("occurrenceAt", occurrenceAt);
                event.put("action", action);
                event.put("at", now);
                events.put(event);
            }
            // If anything above throws, such as unparseable targets, this apply is never reached
            // and the call records neither flags nor events.
            editor.putString(KEY_EVENTS, events.toString()).apply();
        } catch (Exception ignored) {}
    }

    /**
     * Reads only the one flag, so it needs no lock; nothing in this class ever clears a flag once
     * set.
     */
    static boolean isAcknowledged(Context context, String profileId, String type, String sourceId, long occurrenceAt) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getBoolean(key(profileId, type, sourceId, occurrenceAt), false);
    }

    /** Returns the queued events as a JSON array and empties the queue. */
    static synchronized String consumeEvents(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String events = prefs.getString(KEY_EVENTS, "[]");
        prefs.edit().putString(KEY_EVENTS, "[]").apply();
        return events;
    }

    /**
     * All four parts must match what record stored; profile "p1", type "dosing", source "ca" and
     * time 5000 give "ack_p1|dosing|ca|5000".
     */
    private static String key(String profileId, String type, String sourceId, long occurrenceAt) {
        return ACK_PREFIX + profileId + "|" + type + "|" + sourceId + "|" + occurrenceAt;
    }
}
