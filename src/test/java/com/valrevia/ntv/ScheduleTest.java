/*
 * Checks the weekly schedule strip and the day's program list. The strip is indexed Monday first,
 * and the expected colours, texts and sample items depend on whether the test runs on a weekday or
 * at the weekend. Server data can be cut down for a single test through withServerData.
 */
package com.valrevia.ntv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.widget.TextView;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ScheduleTest extends AppHostCase {
    /**
     * Day and month labels are built with this locale so they match the Turkish names shown on the
     * strip.
     */
    static final Locale TURKISH = new Locale("tr", "TR");

    /** Monday first, as the strip. */
    static int todayIndex() {
        // Calendar counts Sunday as 1, so Monday (2) gives 0, Saturday (7) gives 12 % 7 = 5 and
        // Sunday (1) gives 6; indexes 5 and 6 are the weekend.
        return (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
    }

    @Test
    public void showsTheWeekWithTodaySelectedAndItsThreeSections() {
        host.command("tap Yayın Akışı");
        see("Akşam #broadcastHeaderTitleTextView");
        List<android.view.View> days = host.all("numDayTextView");
        assertEquals(7, days.size());
        int today = todayIndex();
        for (int i = 0; i < 7; i++) {
            int color = ((TextView) days.get(i)).getCurrentTextColor();
            // Only the selected day is drawn in the highlight colour; every other day is white.
            assertEquals("day " + i, i == today ? Color.parseColor("#fcb131") : Color.WHITE, color);
        }
        Date now = new Date();
        assertEquals(new SimpleDateFormat("dd", TURKISH).format(now), ((TextView) days.get(today)).getText().toString());
        assertEquals(new SimpleDateFormat("EEE", TURKISH).format(now), ((TextView) host.all("dayTextView").get(today)).getText().toString());
        assertEquals(new SimpleDateFormat("MMM", TURKISH).format(now), ((TextView) host.all("monthTextView").get(today)).getText().toString());
        assertTrue(screen().contains("Pzt #dayTextView"));

        String schedule = screen();
        // In this data the first news bulletin is at 07:00 on weekdays and 08:00 at the weekend.
        String first = today < 5 ? "07:00 - Haber Bülteni" : "08:00 - Haber Bülteni";
        assertTrue(schedule.indexOf("Sabah #broadcastHeaderTitleTextView") < schedule.indexOf(first));
        assertTrue(schedule.indexOf(first) < schedule.indexOf("Öğle #broadcastHeaderTitleTextView"));
        assertTrue(schedule.indexOf("Öğle #broadcastHeaderTitleTextView") < schedule.indexOf("Akşam #broadcastHeaderTitleTextView"));
    }

    @Test
    public void anotherDaysTapShowsThatDay() {
        host.command("tap Yayın Akışı");
        see("Akşam #broadcastHeaderTitleTextView");
        boolean weekend = todayIndex() >= 5;
        // Saturday is tapped on a weekday and Monday at the weekend, so the tap always picks a day
        // other than today.
        host.tap(host.all("numDayTextView").get(weekend ? 0 : 5));
        see(weekend ? "07:30 - Sabah Haberleri" : "19:00 - Hafta Sonu Müzik");
        assertEquals(Color.parseColor("#fcb131"), ((TextView) host.all("numDayTextView").get(weekend ? 0 : 5)).getCurrentTextColor());

        // A pull to refresh keeps the tapped day.
        pullToRefresh("brocastSwipeRefreshLayout");
        // A second broadcast request shows that the refresh has really happened before the shown
        // day is checked.
        assertTrue(host.waitUntil(10, () -> requests().stream().filter("/radio/broadcast"::equals).count() == 2));
        host.waitSeconds(0.5);
        assertTrue(screen().contains(weekend ? "07:30 - Sabah Haberleri" : "19:00 - Hafta Sonu Müzik"));
    }

    @Test
    public void aWeekThatEndsBeforeTodayShowsNoDay() {
        // The week is cut to todayIndex() entries, so on a Wednesday (index 2) only Monday and
        // Tuesday remain; no section appears, yet the strip keeps all seven days.
        withServerData("schedule", week -> {
            while (week.size() > todayIndex()) week.remove(week.size() - 1);
        }, () -> {
            host.command("tap Yayın Akışı");
            assertTrue(host.waitUntil(10, () -> requests().contains("/radio/broadcast")));
            host.waitSeconds(0.5);
            assertFalse(screen().contains("#broadcastHeaderTitleTextView"));
            assertEquals(7, host.all("numDayTextView").size());
        });
    }

    @Test
    public void itemWithAnIdOpensItsProgramPage() {
        host.command("tap Yayın Akışı");
        see("Akşam #broadcastHeaderTitleTextView");
        host.command("tap 13:00 - Haber Bülteni");
        // The 13:00 bulletin has no program id, so tapping it opens no page, and waitFor gives
        // false after one second.
        assertFalse(host.waitFor("#titleTextView", 1));
        boolean weekend = todayIndex() >= 5;
        host.command(weekend ? "tap 14:00 - Dünya Gündemi" : "tap 14:00 - Şehir Notları");
        see(weekend ? "Haftanın özeti #podcastTitleTextView" : "Kadıköy'de bir gün #podcastTitleTextView");
    }
}
