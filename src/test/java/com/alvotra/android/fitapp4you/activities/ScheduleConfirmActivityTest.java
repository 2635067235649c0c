/*
 * Tests that the confirmation screen shows the booked event from its intent extras in the gym's
 * colour, and that the calendar button starts an edit intent for that event. The static open
 * helper also serves ConfirmInvitationsTest, which needs the same screen for its sharing buttons.
 */
package com.alvotra.android.fitapp4you.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.alvotra.android.fitapp4you.AppTestRunner;
import com.alvotra.android.fitapp4you.R;
import com.alvotra.android.fitapp4you.TestSupport;

import java.text.SimpleDateFormat;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class ScheduleConfirmActivityTest {

    @Before
    public void setUp() {
        TestSupport.startStandIns();
    }

    /** The confirmation screen as the event screen opens it after a sign-up. */
    static ScheduleConfirmActivity open(String date) {
        // The date goes into both startDateYear and eventDate as dd-MM-yyyy, while startDate is
        // fixed display text, so callers change only the date that the screen computes with.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScheduleConfirmActivity.class)
                .putExtra("eventID", 12).putExtra("eventName", "Spinning")
                .putExtra("startDate", "donderdag 17 december").putExtra("startTime", "19:00")
                .putExtra("startDateYear", date).putExtra("eventDate", date)
                .putExtra("locationName", "Zaal 2").putExtra("instructorName", "Anna de Vries");
        return Robolectric.buildActivity(ScheduleConfirmActivity.class, intent).setup().get();
    }

    static String text(ScheduleConfirmActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheBookingAndAddsItToTheCalendar() throws Exception {
        TestSupport.loggedIn("tok-anna", "facebook");
        TestSupport.prefs().edit().putString(com.alvotra.android.fitapp4you.utils.Constants.GYM_COLOR_1, "aa3300").commit();
        ScheduleConfirmActivity screen = open("17-12-2026");

        assertEquals("Je bent aangemeld voor Spinning", text(screen, R.id.confirm_signedupfor));
        // A GYM_COLOR_1 of aa3300 is shown with full alpha, as 0xFFAA3300.
        assertEquals(0xFFAA3300, ((TextView) screen.findViewById(R.id.confirm_signedupfor)).getCurrentTextColor());
        assertEquals("donderdag 17 december om 19:00", text(screen, R.id.confirm_startdatetimetext));
        assertEquals("Zaal 2", text(screen, R.id.confirm_locationtext));
        assertEquals("Anna de Vries", text(screen, R.id.confirm_instructortext));

        screen.findViewById(R.id.confirm_addcalendar_button).performClick();
        // getNextStartedActivity returns the calendar intent even though no app handles it in the
        // test.
        Intent calendar = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, calendar.getAction());
        assertEquals("vnd.android.cursor.item/event", calendar.getType());
        // beginTime is the date plus startTime parsed as dd-MM-yyyy HH:mm in the default time
        // zone, which gives the same milliseconds that the test computes.
        assertEquals(new SimpleDateFormat("dd-MM-yyyy HH:mm").parse("17-12-2026 19:00").getTime(),
                calendar.getLongExtra("beginTime", 0));
        // The location is the gym name stored by loggedIn, not the locationName extra Zaal 2.
        assertEquals("Sportstudio Buiten", calendar.getStringExtra("eventLocation"));
        assertEquals("Spinning", calendar.getStringExtra("title"));
    }
}
