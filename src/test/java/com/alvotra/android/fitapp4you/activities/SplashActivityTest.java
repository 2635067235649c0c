/*
 * Robolectric tests of SplashActivity covering three things: which screen it opens from the stored
 * preferences, what it saves after starting, and how it counts unread messages. Each test first
 * calls TestSupport.startStandIns. routeAfterSplash builds a fresh splash screen, moves the main
 * looper on by three seconds, and reads the class of the activity that was started next. The other
 * tests read the shared preferences through TestSupport.prefs() and wait on them, because the
 * values are stored after setup has already returned.
 */
package com.alvotra.android.fitapp4you.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.alvotra.android.fitapp4you.AppTestRunner;
import com.alvotra.android.fitapp4you.TestSupport;
import com.alvotra.android.fitapp4you.items.MessagesItem;
import com.alvotra.android.fitapp4you.utils.Constants;

import java.time.Duration;
import java.util.ArrayList;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

@RunWith(AppTestRunner.class)
public class SplashActivityTest {

    @Before
    public void setUp() {
        TestSupport.startStandIns();
    }

    private Class<?> routeAfterSplash() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Advances the main looper's clock by three seconds so that work the splash posted with a
        // delay runs before the started activity is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        Intent next = shadowOf(splash).getNextStartedActivity();
        // This is null when the splash started nothing, so the assertEquals calls below then fail
        // on a mismatch instead of throwing.
        return next == null ? null : shadowOf(next).getIntentClass();
    }

    @Test
    public void routesByWhatIsStored() {
        // The four checks run in order on the same preferences, and each adds one value. First
        // nothing is stored, then first start is cleared, then a gym name is added, then a token.
        // Only with all of them does the splash go to MainActivity.
        assertEquals(IntroductionActivity.class, routeAfterSplash());

        TestSupport.prefs().edit().putBoolean(Constants.FIRST_START, false).commit();
        assertEquals(GymSelectActivity.class, routeAfterSplash());

        TestSupport.prefs().edit().putString(Constants.GYM_NAME, "Sportstudio Buiten").commit();
        // A gym name without a token still leads to gym selection.
        assertEquals(GymSelectActivity.class, routeAfterSplash());

        TestSupport.prefs().edit().putString(Constants.SECURE_TOKEN, "tok-anna").commit();
        assertEquals(MainActivity.class, routeAfterSplash());
    }

    @Test
    public void startStoresGymInfoUnreadCountAndFavorites() throws Exception {
        TestSupport.loggedIn("tok-anna", "facebook");
        // Removing the gym name after logging in means its presence later can only come from the
        // splash storing it.
        TestSupport.prefs().edit().remove(Constants.GYM_NAME).commit();

        Robolectric.buildActivity(SplashActivity.class).setup();
        // Waits until all three keys exist rather than asserting right after setup, which returns
        // before they are stored.
        TestSupport.waitUntil(() -> TestSupport.prefs().contains(Constants.GYM_NAME)
                && TestSupport.prefs().contains("com.alvotra.unreadmessages")
                && TestSupport.prefs().contains("favorite"));

        assertEquals("Sportstudio Buiten", TestSupport.prefs().getString(Constants.GYM_NAME, ""));
        assertEquals("0082c7", TestSupport.prefs().getString(Constants.GYM_COLOR_1, ""));
        assertEquals("52.0907", TestSupport.prefs().getString(Constants.GYM_LAT, ""));
        assertEquals("@sportstudiobuiten", TestSupport.prefs().getString(Constants.GYM_TWITTER, ""));
        assertTrue(TestSupport.prefs().getString(Constants.GYM_BACKGROUND, "").endsWith("/images/background.png"));
        assertEquals(2, TestSupport.prefs().getInt("com.alvotra.unreadmessages", -1));
        assertEquals("6", TestSupport.prefs().getString("favorite", ""));
        assertTrue(com.google.android.gcm.GCMRegistrar.isRegistered(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void unreadCountTakesOnlyTheExactStatusUnread() throws Exception {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        ArrayList<MessagesItem> messages = new ArrayList<MessagesItem>();
        // Of these five statuses, only the two lowercase "unread" entries count. "Unread" differs
        // in case, and "read" and the empty string do not match, which gives 2.
        for (String status : new String[] {"unread", "read", "Unread", "unread", ""}) {
            messages.add(new MessagesItem(new JSONObject().put("status", status)));
        }
        // Calls the task callback directly, so the count comes from this list alone and no fetch
        // is involved.
        splash.onTaskCompleted(messages, null);
        assertEquals(2, TestSupport.prefs().getInt("com.alvotra.unreadmessages", -1));
    }

    @Test
    public void failedMessageFetchCountsNoUnread() throws Exception {
        TestSupport.loggedIn("tok-unknown", "facebook");
        // Storing 5 first means the later wait for 0 shows the splash overwrote the count after
        // the fetch for this token failed.
        TestSupport.prefs().edit().putInt("com.alvotra.unreadmessages", 5).commit();
        Robolectric.buildActivity(SplashActivity.class).setup();
        TestSupport.waitUntil(() -> TestSupport.prefs().getInt("com.alvotra.unreadmessages", -1) == 0);
    }
}
