/*
 * Shared set-up for the activity tests. startStandIns runs in each @Before. loggedIn, and then
 * facebookSession or twitterLogin, write the state that the screens read when they start, so they
 * must be called before a screen is opened. waitUntil then pumps the main looper while background
 * threads get their answers, until a test's condition holds.
 */
package com.alvotra.android.fitapp4you;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.alvotra.android.fitapp4you.utils.Constants;
import com.facebook.AccessToken;
import com.facebook.AccessTokenSource;
import com.facebook.Session;

import java.util.Arrays;
import java.util.concurrent.Callable;

/** Starts the stand-ins, sets the user's stored state and waits for background work. */
public final class TestSupport {

    private TestSupport() {
    }

    public static void startStandIns() {
        // Each server is reset right after start, so every test begins with the servers' reset
        // data rather than what an earlier test added; AppTestRunner keeps these classes loaded
        // across tests.
        backend.BackendServer.start();
        backend.BackendServer.reset();
        social.SocialServer.start();
        social.SocialServer.reset();
    }

    public static SharedPreferences prefs() {
        Context context = RuntimeEnvironment.getApplication();
        return context.getSharedPreferences(Constants.BDMConstant, Context.MODE_PRIVATE);
    }

    /** A returning member of gym 1 with the given backend token and login type. */
    public static void loggedIn(String token, String loginType) {
        // commit writes synchronously, so the screen opened next already sees these values.
        prefs().edit().putBoolean(Constants.FIRST_START, false).putString(Constants.GYM_ID, "1")
                .putString(Constants.GYM_NAME, "Sportstudio Buiten").putString(Constants.GYM_COLOR_1, "0082c7")
                .putString(Constants.SECURE_TOKEN, token).putString(Constants.LOGIN_TYPE, loginType).commit();
    }

    /** An open Facebook session of the user with this token, as LoginActivity leaves it. */
    public static void facebookSession(String accessToken) {
        Session.openActiveSessionWithAccessToken(RuntimeEnvironment.getApplication(),
                AccessToken.createFromExistingAccessToken(accessToken, null, null, AccessTokenSource.WEB_VIEW,
                        Arrays.asList("publish_stream", "publish_actions")), null);
    }

    /** Twitter's stored access token, as LoginActivity leaves it. */
    public static void twitterLogin(String token, String secret, String userId) {
        prefs().edit().putString("token", token).putString("tokenSecret", secret)
                .putString(Constants.TWITTER_USER_ID, userId).commit();
    }

    /** Runs the main looper until the condition holds (background threads do the real work). */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        // A 15-second deadline; the condition is checked after every idle before the deadline is,
        // so a failure is raised only when a check made past the deadline still fails.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Runs the tasks that background threads posted to the main thread, so their effects
            // are visible when the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(20);
        }
    }
}
