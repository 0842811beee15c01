/*
 * Robolectric tests of the timetable home-screen widget: JSON handed to the page interface is
 * rendered into a placed widget, missing or bad data falls back to fixed messages, and a tap opens
 * the timetable route. placeWidget launches the app and places one widget before each test; show
 * pushes data and returns the re-rendered view.
 */
package com.dalridex.app;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import app.webview.AppNativeInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
public class TimetableWidgetTest {
    /**
     * The native interface object the page calls; data pushed through it reaches the widget placed
     * in placeWidget.
     */
    private AppNativeInterface page;
    private ShadowAppWidgetManager widgets;
    private int widgetId;

    @Before
    public void placeWidget() {
        MainActivity activity = AppLaunch.start(MainActivity.class);
        page = (AppNativeInterface) AppLaunch.webView(activity).getJavascriptInterface("DalriDexNative");
        widgets = shadowOf(AppWidgetManager.getInstance(activity));
        // Registers a widget bound to the provider and its layout; the returned id selects the
        // rendered view.
        widgetId = widgets.createWidget(TimetableAppWidgetProvider.class, R.layout.widget_timetable);
    }

    private View show(String payload) {
        // Returns true even for unparseable input, as the "not json" case shows; idling the main
        // looper runs any posted update before the view is fetched.
        assertTrue(page.setTimetableWidgetData(payload));
        idleMainLooper();
        return widgets.getViewFor(widgetId);
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    private static boolean shown(View widget, int id) {
        return widget.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Builds a lessons array with count entries and no color field; for example, 2 gives S1/Room 1
     * and S2/Room 2.
     */
    private static String lessons(int count) {
        StringBuilder json = new StringBuilder("[");
        for (int i = 1; i <= count; i++) {
            json.append(i > 1 ? "," : "").append("{\"subject\":\"S").append(i).append("\",\"subtitle\":\"Room ").append(i).append("\"}");
        }
        return json.append("]").toString();
    }

    @Test
    public void pageDataRefreshesThePlacedWidget() {
        // Colors are signed ARGB ints: -16776961 is 0xFF0000FF and -65536 is 0xFFFF0000, as
        // asserted on the row backgrounds.
        View widget = show("{\"title\":\"三年二班\",\"today\":{\"header\":\"周一\",\"lessons\":["
            + "{\"subject\":\"语文\",\"subtitle\":\"第1节\",\"color\":-16776961},"
            + "{\"subject\":\"数学\",\"subtitle\":\"第2节\",\"color\":-65536}]},"
            + "\"tomorrow\":{\"lessons\":[],\"emptyMessage\":\"明天休息\"}}");

        assertEquals("三年二班", text(widget, R.id.widget_title));
        assertEquals("周一", text(widget, R.id.widget_today_header));
        assertEquals("语文", text(widget, R.id.widget_today_subject_1));
        assertEquals("第1节", text(widget, R.id.widget_today_subtitle_1));
        assertEquals("数学", text(widget, R.id.widget_today_subject_2));
        assertEquals("第2节", text(widget, R.id.widget_today_subtitle_2));
        assertEquals(0xFF0000FF, ((ColorDrawable) widget.findViewById(R.id.widget_today_bg_1).getBackground()).getColor());
        assertEquals(0xFFFF0000, ((ColorDrawable) widget.findViewById(R.id.widget_today_bg_2).getBackground()).getColor());
        // Two lessons fill rows 1 and 2, while rows 3 and 4 and the today empty message stay
        // hidden.
        assertTrue(shown(widget, R.id.widget_today_row_2));
        assertFalse(shown(widget, R.id.widget_today_row_3));
        assertFalse(shown(widget, R.id.widget_today_row_4));
        assertFalse(shown(widget, R.id.widget_today_empty));
        // An empty tomorrow list shows its emptyMessage in place of the rows.
        assertEquals("明天休息", text(widget, R.id.widget_tomorrow_empty));
        assertFalse(shown(widget, R.id.widget_tomorrow_row_1));
    }

    @Test
    public void noDataBadDataAndDefaults() {
        // Before any data arrives, the widget shows the sync placeholder.
        View widget = widgets.getViewFor(widgetId);
        assertEquals("打开 App 同步课表后显示", text(widget, R.id.widget_today_empty));

        widget = show("not json");
        assertEquals("课表数据异常，请打开 App 刷新", text(widget, R.id.widget_today_empty));
        assertFalse(shown(widget, R.id.widget_today_row_1));

        // Six lessons are sent and S4 lands in row 4; with no title and no tomorrow given, the
        // fixed default texts appear.
        widget = show("{\"today\":{\"lessons\":" + lessons(6) + "}}");
        assertEquals("课程表", text(widget, R.id.widget_title));
        assertTrue(shown(widget, R.id.widget_today_row_4));
        assertEquals("S4", text(widget, R.id.widget_today_subject_4));
        // A lesson without a color still gets a fixed background, 0xFF8B5CF6 for row 3.
        assertEquals(0xFF8B5CF6, ((ColorDrawable) widget.findViewById(R.id.widget_today_bg_3).getBackground()).getColor());
        assertEquals("明天", text(widget, R.id.widget_tomorrow_header));
        assertEquals("明天没有课程", text(widget, R.id.widget_tomorrow_empty));

        // Clearing returns the widget to the no-data placeholder with its rows hidden.
        assertTrue(page.clearTimetableWidgetData());
        idleMainLooper();
        widget = widgets.getViewFor(widgetId);
        assertEquals("打开 App 同步课表后显示", text(widget, R.id.widget_today_empty));
        assertFalse(shown(widget, R.id.widget_today_row_1));
    }

    @Test
    public void tapOpensTheTimetablePage() {
        // Clicking the root fires the widget's pending intent, which Robolectric records as a
        // started activity.
        widgets.getViewFor(widgetId).findViewById(R.id.widget_root).performClick();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());

        // Relaunching with that recorded intent makes the app load the timetable path instead of
        // the start page.
        MainActivity activity = AppLaunch.start(MainActivity.class, started);
        assertEquals("https://classhub.example/timetable", AppLaunch.webView(activity).getLastLoadedUrl());
    }
}
