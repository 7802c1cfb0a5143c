/*
 * Turns a JSON reminder payload into AlarmManager alarms aimed at CustomReminderReceiver, and
 * keeps two SharedPreferences entries in step: the last payload and the records of the alarms it
 * armed. sync cancels every recorded alarm and handles an optional water-test start or stop
 * command. It then delivers at once any past occurrence not yet acknowledged, and arms the next
 * unacknowledged occurrence of each enabled reminder. After each firing the receiver calls
 * scheduleNextAfterFire, which rereads the stored payload and arms only that reminder's following
 * occurrence, replacing its record. rescheduleStored replays the stored payload through sync, and
 * the recorded request codes let cancelStoredAlarms find the alarms again.
 */
package com.ralmetix;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONObject;

final class CustomReminderScheduler {
    static final String CHANNEL_ID = "custom_reminders";
    static final String PREFS = "reef_custom_reminders_native";
    /**
     * Last synced payload with the water-test keys removed. scheduleNextAfterFire and
     * rescheduleStored read it back.
     */
    static final String KEY_LAST_PAYLOAD = "last_payload";
    /**
     * JSON array of records {id, customId, triggerAt}, one per armed alarm. The id is the
     * PendingIntent request code needed to cancel that alarm later.
     */
    static final String KEY_SCHEDULED = "scheduled";
    /**
     * cancelStoredAlarms rebuilds intents with this action and the receiver class, because
     * PendingIntent lookup ignores extras and matches on request code, action and component.
     */
    static final String ACTION_CUSTOM_REMINDER = "com.ralmetix.CUSTOM_REMINDER";

    private CustomReminderScheduler() {}

    static void createNotificationChannel(Context context) {
        ReminderSoundManager.createNotificationChannel(context);
    }

    /**
     * Returns true for an empty, disabled or fully processed payload, and false only when
     * something throws. In that case the record list is reset to empty.
     */
    static boolean sync(Context context, String payloadJson) {
        createNotificationChannel(context);
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Old alarms are cancelled from the previous record list before anything new is armed, so
        // a reminder dropped from the payload leaves no alarm behind.
        cancelStoredAlarms(context);
        JSONArray written = new JSONArray();

        if (payloadJson == null || payloadJson.isBlank()) {
            // An empty payload clears both entries, so rescheduleStored and scheduleNextAfterFire
            // do nothing until the next sync.
            prefs.edit().putString(KEY_LAST_PAYLOAD, "").putString(KEY_SCHEDULED, written.toString()).apply();
            return true;
        }

        try {
            JSONObject payload = new JSONObject(payloadJson);
            String waterTestCommand = payload.optString("waterTestAlarmCommand", "");
            String waterTestLabel = payload.optString("waterTestAlarmLabel", UiLanguage.t(context, "Wassertest", "Water test"));
            // The command keys are stripped before storing, so replaying the stored payload
            // through rescheduleStored never repeats a start or stop.
            payload.remove("waterTestAlarmCommand");
            payload.remove("waterTestAlarmLabel");
            prefs.edit().putString(KEY_LAST_PAYLOAD, payload.toString()).apply();

            // Der Wassertest-Alarm wird nur über einen ausdrücklichen Start/Stop-Befehl
            // im Payload gesteuert, nicht durch das übrige Erinnerungs-Sync.
            if ("stop".equals(waterTestCommand)) WaterTestAlarmService.stopAlarm(context);
            else if ("start".equals(waterTestCommand)) WaterTestAlarmService.startAlarm(context, waterTestLabel);

            // The payload is still stored when disabled, so scheduleNextAfterFire later sees
            // enabled false and arms nothing.
            if (!payload.optBoolean("enabled", false)) {
                prefs.edit().putString(KEY_SCHEDULED, written.toString()).apply();
                return true;
            }

            JSONArray reminders = payload.optJSONArray("reminders");
            if (reminders == null) reminders = new JSONArray();
            long now = System.currentTimeMillis();

            for (int i = 0; i < reminders.length(); i++) {
                JSONObject reminder = reminders.optJSONObject(i);
                if (reminder == null || !reminder.optBoolean("enabled", true)) continue;
                String repeat = reminder.optString("repeat", "once");
                String profileId = reminder.optString("ackProfileId", "");
                String type = reminder.optString("ackType", "custom");
                // The acknowledgement source defaults to the reminder id, the same identity the
                // receiver falls back to.
                String sourceId = reminder.optString("ackSourceId", reminder.optString("id", "custom"));
                // Catch-up step: the most recent past occurrence, if not acknowledged, is
                // delivered at once through fireNow. A one-time reminder whose time has passed
                // stops here, since it has no future occurrence.
                long latestTriggerAt = latestOccurrence(reminder, now);
                if (latestTriggerAt > 0) {
                    if (!ReminderAcknowledgementStore.isAcknowledged(context, profileId, type, sourceId, latestTriggerAt)) {
                        fireNow(context, reminder, latestTriggerAt);
                    }
                    if ("once".equals(repeat)) continue;
                }

                // Skips acknowledged occurrences, each step searching from one second after the
                // skipped one. After 48 skips the loop ends, and the candidate then reached is
                // armed without being checked.
                long triggerAt = nextOccurrence(reminder, now);
                int guard = 0;
                while (triggerAt > 0 && guard++ < 48) {
                    if (!ReminderAcknowledgementStore.isAcknowledged(context, profileId, type, sourceId, triggerAt)) break;
                    triggerAt = nextOccurrence(reminder, triggerAt + 1000L);
                }
                if (triggerAt > 0) {
                    // scheduleOne returns null when no AlarmManager is available, and then nothing
                    // is recorded for this reminder.
                    JSONObject item = scheduleOne(context, reminder, triggerAt);
                    if (item != null) written.put(item);
                }
            }
            prefs.edit().putString(KEY_SCHEDULED, written.toString()).apply();
            return true;
        } catch (Exception ignored) {
            prefs.edit().putString(KEY_SCHEDULED, "[]").apply();
            return false;
        }
    }

    /**
     * Clears the alarms and their records but leaves the last payload stored, so rescheduleStored
     * can arm everything again.
     */
    static void cancelAll(Context context) {
        cancelStoredAlarms(context);
        WaterTestAlarmService.stopAlarm(context);
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString(KEY_SCHEDULED, "[]").apply();
    }

    static void cancelNotificationForSource(Context context, String profileId, String sourceId) {
        if (profileId == null || profileId.isBlank() || sourceId == null || sourceId.isBlank()) return;
        // The notification id is stableId of this tag. The receiver posts under stableId of the
        // reminder id, so only a reminder whose id equals this tag is matched.
        String tag = "aq_" + profileId + "_" + sourceId;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (manager != null) manager.cancel(stableId(tag));
    }

    /**
     * Replaying through sync also cancels the recorded alarms first and delivers any missed
     * occurrence that has not been acknowledged.
     */
    static void rescheduleStored(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String json = prefs.getString(KEY_LAST_PAYLOAD, "");
        if (json != null && !json.isBlank()) sync(context, json);
    }

    /**
     * Rereads the stored payload and arms only the fired reminder's next occurrence, replacing its
     * single record. It returns without changes when there is no payload, the payload is disabled
     * or it has no reminders list.
     */
    static void scheduleNextAfterFire(Context context, String customId, long triggeredAt) {
        if (customId == null || customId.isBlank()) return;
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String json = prefs.getString(KEY_LAST_PAYLOAD, "");
        if (json == null || json.isBlank()) return;
        try {
            JSONObject payload = new JSONObject(json);
            if (!payload.optBoolean("enabled", false)) return;
            JSONArray reminders = payload.optJSONArray("reminders");
            if (reminders == null) return;
            JSONObject source = null;
            for (int i = 0; i < reminders.length(); i++) {
                JSONObject item = reminders.optJSONObject(i);
                if (item != null && customId.equals(item.optString("id"))) { source = item; break; }
            }
            // A reminder removed or disabled since the last sync loses its record and gets no new
            // alarm.
            if (source == null || !source.optBoolean("enabled", true)) {
                removeScheduledRecord(context, customId, null);
                return;
            }
            String repeat = source.optString("repeat", "once");
            if ("once".equals(repeat)) {
                removeScheduledRecord(context, customId, null);
                return;
            }
            // The max keeps the next alarm in the future when delivery runs late. For example, a
            // daily 08:00 reminder delivered at 08:05 searches from 08:05 and gets 08:00 on the
            // following day.
            long next = nextOccurrence(source, Math.max(System.currentTimeMillis(), triggeredAt + 1000L));
            String profileId = source.optString("ackProfileId", "");
            String type = source.optString("ackType", "custom");
            String sourceId = source.optString("ackSourceId", source.optString("id", "custom"));
            int guard = 0;
            while (next > 0 && guard++ < 48 && ReminderAcknowledgementStore.isAcknowledged(context, profileId, type, sourceId, next)) {
                next = nextOccurrence(source, next + 1000L);
            }
            if (next <= 0) {
                removeScheduledRecord(context, customId, null);
                return;
            }
            JSONObject item = scheduleOne(context, source, next);
            // The reminder's old record is swapped for the new one. If scheduleOne returned null,
            // the record is simply removed.
            removeScheduledRecord(context, customId, item);
        } catch (Exception ignored) {}
    }

    /**
     * Sends the same extras an armed alarm would carry, with the past occurrence as triggerAt, so
     * the receiver's acknowledgement check and follow-up scheduling use that occurrence's key.
     */
    private static void fireNow(Context context, JSONObject source, long occurrenceAt) {
        String id = source.optString("id", "custom");
        Intent intent = new Intent(context, CustomReminderReceiver.class);
        intent.setAction(ACTION_CUSTOM_REMINDER);
        intent.putExtra("id", stableId(id));
        intent.putExtra("customId", id);
        intent.putExtra("text", source.optString("text", UiLanguage.t(context, "Reefistry Erinnerung", "Reefistry reminder")));
        intent.putExtra("repeat", source.optString("repeat", "once"));
        intent.putExtra("triggerAt", occurrenceAt);
        intent.putExtra("ackProfileId", source.optString("ackProfileId", ""));
        intent.putExtra("ackType", source.optString("ackType", "custom"));
        intent.putExtra("ackSourceId", source.optString("ackSourceId", id));
        context.sendBroadcast(intent);
    }

    private static JSONObject scheduleOne(Context context, JSONObject source, long triggerAt) {
        AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
        if (alarmManager == null) return null;
        String id = source.optString("id", "custom");
        String text = source.optString("text", UiLanguage.t(context, "Reefistry Erinnerung", "Reefistry reminder"));
        String repeat = source.optString("repeat", "once");
        // The request code depends only on the reminder id. Re-arming the same reminder therefore
        // reuses it, FLAG_UPDATE_CURRENT refreshes the extras, and the new alarm replaces the old
        // one.
        int intentId = stableId(id);
        Intent intent = new Intent(context, CustomReminderReceiver.class);
        intent.setAction(ACTION_CUSTOM_REMINDER);
        intent.putExtra("id", intentId);
        intent.putExtra("customId", id);
        intent.putExtra("text", text);
        intent.putExtra("repeat", repeat);
        intent.putExtra("triggerAt", triggerAt);
        intent.putExtra("ackProfileId", source.optString("ackProfileId", ""));
        intent.putExtra("ackType", source.optString("ackType", "custom"));
        intent.putExtra("ackSourceId", source.optString("ackSourceId", id));
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, intentId, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Exact alarms are used below Android 12 or when the exact-alarm permission is granted.
        // Otherwise the inexact idle-allowed variant is used, which the system may deliver later.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || alarmManager.canScheduleExactAlarms()) {
            alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
        } else {
            alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
        }
        try {
            JSONObject item = new JSONObject();
            item.put("id", intentId);
            item.put("customId", id);
            item.put("triggerAt", triggerAt);
            return item;
        } catch (Exception ignored) { return null; }
    }

    /**
     * Returns the first occurrence strictly after afterMillis. It returns 0 for an unparsable date
     * or time, a one-time reminder already past, an unknown repeat value, or no monthly match
     * within the search window.
     */
    private static long nextOccurrence(JSONObject reminder, long afterMillis) {
        Calendar base = parseDateTime(reminder.optString("date", ""), reminder.optString("time", ""));
        if (base == null) return 0;
        String repeat = reminder.optString("repeat", "once");
        if ("once".equals(repeat)) return base.getTimeInMillis() > afterMillis ? base.getTimeInMillis() : 0;
        Calendar current = (Calendar) base.clone();
        if ("daily".equals(repeat)) {
            while (current.getTimeInMillis() <= afterMillis) current.add(Calendar.DAY_OF_YEAR, 1);
            return current.getTimeInMillis();
        }
        if ("weekly".equals(repeat)) {
            while (current.getTimeInMillis() <= afterMillis) current.add(Calendar.WEEK_OF_YEAR, 1);
            return current.getTimeInMillis();
        }
        if ("monthly".equals(repeat)) {
            // Android Calendar cannot safely jump to months that do not contain the original day-of-month,
            // such as April 31. Build each monthly candidate directly and clamp to the last valid day.
            int baseYear = base.get(Calendar.YEAR);
            int baseMonth = base.get(Calendar.MONTH);
            int baseDay = base.get(Calendar.DAY_OF_MONTH);
            int baseHour = base.get(Calendar.HOUR_OF_DAY);
            int baseMinute = base.get(Calendar.MINUTE);
            int baseSecond = base.get(Calendar.SECOND);
            // An intervalMonths of 0 or below is treated as 1.
            int intervalMonths = Math.max(1, reminder.optInt("intervalMonths", 1));
            // Searches 2400 months from the base month, which is 200 years at an interval of 1.
            for (int offset = 0; offset < 2400; offset += intervalMonths) {
                int totalMonth = baseMonth + offset;
                // floorDiv and floorMod carry month overflow into the year. For example, December
                // is month 11, and adding 1 gives 12, which becomes month 0 of the next year.
                int year = baseYear + Math.floorDiv(totalMonth, 12);
                int month = Math.floorMod(totalMonth, 12);
                Calendar candidate = Calendar.getInstance();
                candidate.clear();
                candidate.set(year, month, 1, baseHour, baseMinute, baseSecond);
                candidate.set(Calendar.MILLISECOND, 0);
                // Each candidate starts from the base day rather than the previous candidate, so
                // clamping never drifts. For example, a base of the 31st gives February 28 in a
                // common year and then March 31 again.
                candidate.set(Calendar.DAY_OF_MONTH, Math.min(baseDay, candidate.getActualMaximum(Calendar.DAY_OF_MONTH)));
                if (candidate.getTimeInMillis() > afterMillis && candidate.getTimeInMillis() >= base.getTimeInMillis()) {
                    return candidate.getTimeInMillis();
                }
            }
        }
        return 0;
    }

    /**
     * Returns the last occurrence at or before nowMillis, or 0 if the base is still in the future,
     * unparsable or of an unknown repeat. For example, a daily 08:00 reminder checked at 09:00 two
     * days later returns that day's 08:00.
     */
    private static long latestOccurrence(JSONObject reminder, long nowMillis) {
        Calendar base = parseDateTime(reminder.optString("date", ""), reminder.optString("time", ""));
        if (base == null || base.getTimeInMillis() > nowMillis) return 0;
        String repeat = reminder.optString("repeat", "once");
        if ("once".equals(repeat)) return base.getTimeInMillis();
        if ("daily".equals(repeat)) {
            Calendar current = (Calendar) base.clone();
            while (true) {
                Calendar next = (Calendar) current.clone();
                next.add(Calendar.DAY_OF_YEAR, 1);
                if (next.getTimeInMillis() > nowMillis) return current.getTimeInMillis();
                current = next;
            }
        }
        if ("weekly".equals(repeat)) {
            Calendar current = (Calendar) base.clone();
            while (true) {
                Calendar next = (Calendar) current.clone();
                next.add(Calendar.WEEK_OF_YEAR, 1);
                if (next.getTimeInMillis() > nowMillis) return current.getTimeInMillis();
                current = next;
            }
        }
        if ("monthly".equals(repeat)) {
            int baseYear = base.get(Calendar.YEAR);
            int baseMonth = base.get(Calendar.MONTH);
            int baseDay = base.get(Calendar.DAY_OF_MONTH);
            int baseHour = base.get(Calendar.HOUR_OF_DAY);
            int baseMinute = base.get(Calendar.MINUTE);
            int baseSecond = base.get(Calendar.SECOND);
            int intervalMonths = Math.max(1, reminder.optInt("intervalMonths", 1));
            // The result starts at the base time, and the loop stops at the first candidate after
            // nowMillis, keeping the last one before it.
            long latest = base.getTimeInMillis();
            for (int offset = 0; offset < 2400; offset += intervalMonths) {
                int totalMonth = baseMonth + offset;
                int year = baseYear + Math.floorDiv(totalMonth, 12);
                int month = Math.floorMod(totalMonth, 12);
                Calendar candidate = Calendar.getInstance();
                candidate.clear();
                candidate.set(year, month, 1, baseHour, baseMinute, baseSecond);
                candidate.set(Calendar.MILLISECOND, 0);
                candidate.set(Calendar.DAY_OF_MONTH, Math.min(baseDay, candidate.getActualMaximum(Calendar.DAY_OF_MONTH)));
                long value = candidate.getTimeInMillis();
                if (value > nowMillis) break;
                if (value >= base.getTimeInMillis()) latest = value;
            }
            return latest;
        }
        return 0;
    }

    /**
     * Expects a date as year-month-day and a time as hour:minute with optional seconds, read in
     * the default time zone. The month is reduced by 1 because Calendar months are zero-based.
     * Non-numeric parts make it return null.
     */
    private static Calendar parseDateTime(String date, String time) {
        try {
            String[] dateParts = date.split("-");
            String[] timeParts = time.split(":");
            if (dateParts.length != 3 || timeParts.length < 2) return null;
            Calendar calendar = Calendar.getInstance();
            calendar.clear();
            int second = timeParts.length >= 3 ? Integer.parseInt(timeParts[2]) : 0;
            calendar.set(Integer.parseInt(dateParts[0]), Integer.parseInt(dateParts[1]) - 1, Integer.parseInt(dateParts[2]),
                    Integer.parseInt(timeParts[0]), Integer.parseInt(timeParts[1]), second);
            calendar.set(Calendar.MILLISECOND, 0);
            return calendar;
        } catch (Exception ignored) { return null; }
    }

    /**
     * Maps a string to a notification and request id from 30000000 to 929999999. Integer.MIN_VALUE
     * is mapped to 0 because Math.abs cannot make it positive. For example, a null value gives
     * 30000000, and "a" (hash 97) gives 30000097.
     */
    static int stableId(String value) {
        int raw = value == null ? 0 : value.hashCode();
        return 30000000 + Math.abs(raw == Integer.MIN_VALUE ? 0 : raw) % 900000000;
    }

    private static void cancelStoredAlarms(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String json = prefs.getString(KEY_SCHEDULED, "[]");
        AlarmManager alarmManager = context.getSystemService(AlarmManager.class);
        if (alarmManager == null) return;
        try {
            JSONArray scheduled = new JSONArray(json);
            for (int i = 0; i < scheduled.length(); i++) {
                JSONObject item = scheduled.optJSONObject(i);
                if (item == null) continue;
                // Records without a usable non-negative id are skipped.
                int id = item.optInt("id", -1);
                if (id < 0) continue;
                Intent intent = new Intent(context, CustomReminderReceiver.class);
                intent.setAction(ACTION_CUSTOM_REMINDER);
                // FLAG_NO_CREATE returns null instead of creating a PendingIntent when none is
                // registered. Cancelling both the alarm and the PendingIntent removes it from the
                // system.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, intent,
                        PendingIntent.FLAG_NO_CREATE | PendingIntent.FLAG_IMMUTABLE);
                if (pendingIntent != null) {
                    alarmManager.cancel(pendingIntent);
                    pendingIntent.cancel();
                }
            }
        } catch (Exception ignored) {}
    }

    /**
     * Drops every record with this customId and appends the replacement, if any. customId must be
     * non-null, and an unparsable record list is left unchanged.
     */
    private static void removeScheduledRecord(Context context, String customId, JSONObject replacement) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        try {
            JSONArray old = new JSONArray(prefs.getString(KEY_SCHEDULED, "[]"));
            JSONArray next = new JSONArray();
            for (int i = 0; i < old.length(); i++) {
                JSONObject item = old.optJSONObject(i);
                if (item != null && !customId.equals(item.optString("customId"))) next.put(item);
            }
            if (replacement != null) next.put(replacement);
            prefs.edit().putString(KEY_SCHEDULED, next.toString()).apply();
        } catch (Exception ignored) {}
    }
}
