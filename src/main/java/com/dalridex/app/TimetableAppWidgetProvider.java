/*
 * Draws a home-screen widget listing today's and tomorrow's lessons, from a JSON payload stored in
 * shared preferences. requestUpdate broadcasts an update to every placed instance. onUpdate
 * rebuilds each instance's views and wires a tap that opens MainActivity at "/timetable". It then
 * shows placeholder text when no payload is stored, binds both days, or shows an error line when
 * parsing throws. bindDay fills at most four fixed rows per day through parallel arrays of view
 * ids. It hides unused rows and shows an empty message when a day has no lessons.
 */
package com.dalridex.app;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.RemoteViews;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimetableAppWidgetProvider extends AppWidgetProvider {
    /**
     * The payload is read from this preference file and key, so whatever stores it must use the
     * same two names.
     */
    private static final String PREFS_NAME = "timetable_home_widget";
    private static final String KEY_PAYLOAD_JSON = "payload_json";

    /**
     * The eight id arrays are parallel: index i in each refers to the same row. bindDay bounds its
     * loop by rowIds alone, so every array must have at least as many entries as rowIds.
     */
    public static final int[] todayRowIds = {
        R.id.widget_today_row_1, R.id.widget_today_row_2, R.id.widget_today_row_3, R.id.widget_today_row_4
    };
    public static final int[] todayBgIds = {
        R.id.widget_today_bg_1, R.id.widget_today_bg_2, R.id.widget_today_bg_3, R.id.widget_today_bg_4
    };
    public static final int[] todaySubjectIds = {
        R.id.widget_today_subject_1, R.id.widget_today_subject_2, R.id.widget_today_subject_3, R.id.widget_today_subject_4
    };
    public static final int[] todaySubtitleIds = {
        R.id.widget_today_subtitle_1, R.id.widget_today_subtitle_2, R.id.widget_today_subtitle_3, R.id.widget_today_subtitle_4
    };
    public static final int[] tomorrowRowIds = {
        R.id.widget_tomorrow_row_1, R.id.widget_tomorrow_row_2, R.id.widget_tomorrow_row_3, R.id.widget_tomorrow_row_4
    };
    public static final int[] tomorrowBgIds = {
        R.id.widget_tomorrow_bg_1, R.id.widget_tomorrow_bg_2, R.id.widget_tomorrow_bg_3, R.id.widget_tomorrow_bg_4
    };
    public static final int[] tomorrowSubjectIds = {
        R.id.widget_tomorrow_subject_1, R.id.widget_tomorrow_subject_2, R.id.widget_tomorrow_subject_3, R.id.widget_tomorrow_subject_4
    };
    public static final int[] tomorrowSubtitleIds = {
        R.id.widget_tomorrow_subtitle_1, R.id.widget_tomorrow_subtitle_2, R.id.widget_tomorrow_subtitle_3, R.id.widget_tomorrow_subtitle_4
    };

    /**
     * Seven fallback ARGB colors, picked by row position when a lesson has no color of its own.
     */
    public static final int[] subjectColors = {
        0xFFEC4899, 0xFF10B981, 0xFF8B5CF6, 0xFFF59E0B,
        0xFFEF4444, 0xFF3B82F6, 0xFF14B8A6
    };

    public static void requestUpdate(Context context) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int[] ids = manager.getAppWidgetIds(new ComponentName(context, TimetableAppWidgetProvider.class));
        // With no widgets placed, no broadcast is sent.
        if (ids == null || ids.length == 0) return;
        Intent intent = new Intent(context, TimetableAppWidgetProvider.class);
        intent.setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
        context.sendBroadcast(intent);
    }

    @Override
    public final void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int appWidgetId : appWidgetIds) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_timetable);

            Intent launchIntent = new Intent(context, MainActivity.class);
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            launchIntent.putExtra(Intent.EXTRA_TEXT, "/timetable");
            // Using appWidgetId as the request code gives each instance its own PendingIntent.
            // FLAG_UPDATE_CURRENT replaces the extras of an existing one. MainActivity.onNewIntent
            // reads EXTRA_TEXT as the path to load.
            PendingIntent pendingIntent = PendingIntent.getActivity(
                context, appWidgetId, launchIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
            );
            views.setOnClickPendingIntent(R.id.widget_root, pendingIntent);

            SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            String payloadText = prefs.getString(KEY_PAYLOAD_JSON, "");
            // A missing key yields the default "", so a widget placed before any sync lands in
            // this placeholder branch.
            if (payloadText == null || payloadText.trim().isEmpty()) {
                views.setTextViewText(R.id.widget_title, "课程表");
                views.setTextViewText(R.id.widget_today_header, "今天");
                views.setTextViewText(R.id.widget_tomorrow_header, "明天");
                views.setTextViewText(R.id.widget_today_empty, "打开 App 同步课表后显示");
                views.setViewVisibility(R.id.widget_today_empty, View.VISIBLE);
                views.setTextViewText(R.id.widget_tomorrow_empty, " ");
                views.setViewVisibility(R.id.widget_tomorrow_empty, View.VISIBLE);
                hideViews(views, todayRowIds);
                hideViews(views, tomorrowRowIds);
                appWidgetManager.updateAppWidget(appWidgetId, views);
                continue;
            }

            // Expected shape: {"title", "today": {"header", "emptyMessage", "lessons":
            // [{"subject", "subtitle", "color"}]}, "tomorrow": {...}}. The opt calls do not throw
            // on missing keys, so the catch below is reached mainly when the text is not valid
            // JSON.
            try {
                JSONObject payload = new JSONObject(payloadText);
                views.setTextViewText(R.id.widget_title, payload.optString("title", "课程表"));
                bindDay(views, payload.optJSONObject("today"),
                    R.id.widget_today_header, R.id.widget_today_empty,
                    todayRowIds, todayBgIds, todaySubjectIds, todaySubtitleIds, true);
                bindDay(views, payload.optJSONObject("tomorrow"),
                    R.id.widget_tomorrow_header, R.id.widget_tomorrow_empty,
                    tomorrowRowIds, tomorrowBgIds, tomorrowSubjectIds, tomorrowSubtitleIds, false);
            } catch (Exception e) {
                views.setTextViewText(R.id.widget_title, "课程表");
                views.setTextViewText(R.id.widget_today_empty, "课表数据异常，请打开 App 刷新");
                views.setViewVisibility(R.id.widget_today_empty, View.VISIBLE);
                // Both days' rows are hidden, so a bad payload shows only the error text.
                hideViews(views, todayRowIds);
                hideViews(views, tomorrowRowIds);
            }
            // The placeholder branch pushes its own views before continue. Here, both the parsed
            // result and the error result are pushed.
            appWidgetManager.updateAppWidget(appWidgetId, views);
        }
    }

    public static void bindDay(
        RemoteViews views,
        JSONObject day,
        int dayHeaderId,
        int emptyId,
        int[] rowIds,
        int[] bgIds,
        int[] subjectIds,
        int[] subtitleIds,
        boolean isToday
    ) {
        // Every row starts hidden, so only rows filled below become visible.
        hideViews(views, rowIds);
        // A day object that is missing or not an object gets the default header and a "no lessons"
        // message.
        if (day == null) {
            views.setTextViewText(dayHeaderId, isToday ? "今天" : "明天");
            views.setTextViewText(emptyId, isToday ? "今天没有课程" : "明天没有课程");
            views.setViewVisibility(emptyId, View.VISIBLE);
            return;
        }
        views.setTextViewText(dayHeaderId, day.optString("header", isToday ? "今天" : "明天"));
        JSONArray lessons = day.optJSONArray("lessons");
        // The payload's own emptyMessage wins over the built-in text.
        String fallbackEmpty = day.optString("emptyMessage", isToday ? "今天的课上完啦~" : "明天没有课啦~");
        if (lessons == null || lessons.length() == 0) {
            views.setTextViewText(emptyId, fallbackEmpty);
            views.setViewVisibility(emptyId, View.VISIBLE);
            return;
        }
        views.setViewVisibility(emptyId, View.GONE);
        // Example: six lessons fill rows 0 to 3, and the last two are not shown. Two lessons fill
        // rows 0 and 1, and rows 2 and 3 stay hidden.
        int count = Math.min(lessons.length(), rowIds.length);
        for (int i = 0; i < count; i++) {
            JSONObject lesson = lessons.optJSONObject(i);
            // An entry that is not an object leaves its row hidden. Later lessons still use their
            // own index, so gaps can appear.
            if (lesson == null) continue;
            String subject = lesson.optString("subject", "课程");
            String subtitle = lesson.optString("subtitle", "");
            int fallbackBg = subjectColors[i % subjectColors.length];
            // optInt also accepts numeric strings, and falls back to the row color for anything
            // else. An opaque ARGB color such as 0xFFEC4899 is a negative int in JSON.
            int bg = lesson.optInt("color", fallbackBg);
            views.setViewVisibility(rowIds[i], View.VISIBLE);
            views.setInt(bgIds[i], "setBackgroundColor", bg);
            views.setTextViewText(subjectIds[i], subject);
            views.setTextViewText(subtitleIds[i], subtitle);
            // An empty subtitle removes its line, so the row shows only the subject.
            views.setViewVisibility(subtitleIds[i], subtitle.isEmpty() ? View.GONE : View.VISIBLE);
        }
    }

    /**
     * GONE, unlike INVISIBLE, frees the space the views took in the layout.
     */
    public static void hideViews(RemoteViews views, int[] ids) {
        for (int id : ids) {
            views.setViewVisibility(id, View.GONE);
        }
    }
}
