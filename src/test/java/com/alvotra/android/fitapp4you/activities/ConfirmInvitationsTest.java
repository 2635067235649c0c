/*
 * Tests the confirmation screen's sharing: the open invitation posted to Facebook or tweeted, and
 * the friend invites that open InviteFriendsActivity with each network's friend list. Each flow is
 * checked at both servers, through the posts, tweets, backend messages and loyalty entries they
 * record, after waitUntil lets the background work finish.
 */
package com.alvotra.android.fitapp4you.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;

import backend.BackendServer;
import social.SocialServer;

import com.alvotra.android.fitapp4you.AppTestRunner;
import com.alvotra.android.fitapp4you.R;
import com.alvotra.android.fitapp4you.TestSupport;
import com.alvotra.android.fitapp4you.items.FacebookItems;

import com.facebook.Session;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** From the confirmation screen: the open invitation and inviting friends, on both networks. */
@RunWith(AppTestRunner.class)
public class ConfirmInvitationsTest {

    @Before
    public void setUp() {
        TestSupport.startStandIns();
    }

    /** Taps "Vrienden uitnodigen" on the confirmation screen and returns the invite screen's intent. */
    static Intent inviteFriends() throws Exception {
        // The friend list is fetched in the background, so the invite screen starts only later;
        // the one-element array lets the lambda keep the intent, because getNextStartedActivity
        // hands out each started intent only once.
        final ScheduleConfirmActivity screen = ScheduleConfirmActivityTest.open("17-12-2026");
        screen.findViewById(R.id.confirm_invitebutton).performClick();
        final Intent[] started = new Intent[1];
        TestSupport.waitUntil(() -> (started[0] = shadowOf(screen).getNextStartedActivity()) != null);
        assertEquals(InviteFriendsActivity.class.getName(), started[0].getComponent().getClassName());
        // realDate keeps the dd-MM-yyyy form passed in, while eventDate matches the display text
        // that ScheduleConfirmActivityTest.open sends as startDate.
        assertEquals("17-12-2026", started[0].getStringExtra("realDate"));
        assertEquals("donderdag 17 december", started[0].getStringExtra("eventDate"));
        return started[0];
    }

    @Test
    public void sendsTheOpenInvitationOnFacebookAndTwitter() throws Exception {
        TestSupport.loggedIn("tok-anna", "facebook");
        // Without a Facebook session nothing is sent and no progress dialog stays.
        Session.setActiveSession(null);
        ScheduleConfirmActivityTest.open("17-12-2026").findViewById(R.id.confirm_openinvitation_button).performClick();
        // No waiting is needed: the click returns with the dialog already dismissed.
        assertFalse(ShadowAlertDialog.getLatestDialog().isShowing());

        TestSupport.facebookSession("fb-token-anna");
        ScheduleConfirmActivityTest.open("17-12-2026").findViewById(R.id.confirm_openinvitation_button).performClick();
        TestSupport.waitUntil(() -> "Open uitnodiging verstuurd".equals(ShadowToast.getTextOfLatestToast()));
        // Index 0 is safe because the servers were reset in setUp and this is the test's first
        // Facebook post.
        Map<String, String> post = SocialServer.facebookPosts().get(0);
        assertEquals("feed", post.get("path"));
        assertEquals("Wie gaat er mee naar Spinning op donderdag 17 december om 19:00 bij Sportstudio Buiten !? "
                + "Check hun nieuwe app! - Connect to be fit!", post.get("message"));
        // Loyalty entries read token|action|eventId, with 12 being the eventID that
        // ScheduleConfirmActivityTest.open passes.
        TestSupport.waitUntil(() -> BackendServer.loyalty().contains("tok-anna|send_open_invitation|12"));

        // A second user, tok-bram, now logged in through Twitter, so the same button tweets and
        // credits tok-bram instead.
        TestSupport.loggedIn("tok-bram", "twitter");
        TestSupport.twitterLogin("tw-token-anna", "tw-secret-anna", "2001");
        ScheduleConfirmActivityTest.open("17-12-2026").findViewById(R.id.confirm_openinvitation_button).performClick();
        TestSupport.waitUntil(() -> SocialServer.tweets().size() == 1);
        // Only the start of the tweet is compared; the rest of it is not checked.
        assertTrue(SocialServer.tweets().get(0).get("text").startsWith("Wie gaat er mee naar Spinning bij  op donderdag 17 december om 19:00!?"));
        TestSupport.waitUntil(() -> BackendServer.loyalty().contains("tok-bram|send_open_invitation|12"));
    }

    @Test
    public void facebookInvitesFetchFriendsAndFallBackToAPlaceTaggedWallPost() throws Exception {
        TestSupport.loggedIn("tok-anna", "facebook");
        // The gym's coordinates are set before the screen opens; changing the latitude later makes
        // the third invite fail.
        TestSupport.prefs().edit().putString(com.alvotra.android.fitapp4you.utils.Constants.GYM_LAT, "52.0907")
                .putString(com.alvotra.android.fitapp4you.utils.Constants.GYM_LONG, "5.1214").commit();
        TestSupport.facebookSession("fb-token-anna");
        Intent friends = inviteFriends();
        // The Facebook friend list travels as a JSON string whose data array holds the four
        // friends.
        assertEquals(4, new JSONObject(friends.getStringExtra("JSONString")).getJSONArray("data").length());
        // An event in January: the invitation names the weekday of that date.
        friends.putExtra("eventDate", "donderdag 7 januari").putExtra("realDate", "07-01-2027");

        InviteFriendsActivity invite = InviteFriendsActivityTest.open(friends);
        InviteFriendsActivityTest.tapFriend(invite, 0);
        TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestDialog() != null);
        assertEquals("Vriend uitgenodigd", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        // Index 1, because tok-bram's message list already holds one entry before this invite, as
        // the size of 2 checked after the second invite shows.
        String[] message = BackendServer.messages("tok-bram").get(1);
        assertEquals("unread", message[2]);
        // The expected date text is built with SimpleDateFormat in the default locale from
        // 07-01-2027, so the test holds whatever name that locale gives the day.
        assertEquals("Wil je met mij naar Spinning bij Sportstudio Buiten op "
                + new SimpleDateFormat("EEEE d MMMM").format(new SimpleDateFormat("dd-MM-yyyy").parse("07-01-2027")), message[1]);
        TestSupport.waitUntil(() -> BackendServer.loyalty().contains("tok-anna|send_invite|12"));

        // Clears the dialog from the first invite so the next wait sees only dialogs that this tap
        // opens.
        ShadowAlertDialog.reset();
        assertEquals("Daan Bakker", InviteFriendsActivityTest.names(invite).get(1));
        InviteFriendsActivityTest.tapFriend(invite, 1);
        TestSupport.waitUntil(() -> SocialServer.facebookPosts().size() == 1);
        Map<String, String> post = SocialServer.facebookPosts().get(0);
        // The post tags the friend and names a place, both as ids that the social server records.
        assertEquals("1009", post.get("tags"));
        assertEquals("555000111", post.get("place"));
        assertTrue(post.get("message").startsWith("Ga je mee naar Spinning op donderdag 7 januari om 19:00?"));
        // The post's progress dialog shows first; the result dialog follows Facebook's answer.
        TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestDialog() != null
                && !(ShadowAlertDialog.getLatestDialog() instanceof ProgressDialog));
        assertEquals("Uitnodiging is verstuurd naar Daan Bakker",
                shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        // Still two: the wall post adds no backend message.
        assertEquals(2, BackendServer.messages("tok-bram").size());

        TestSupport.prefs().edit().putString(com.alvotra.android.fitapp4you.utils.Constants.GYM_LAT, "51.0").commit();
        InviteFriendsActivityTest.tapFriend(invite, 2);
        TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestDialog() != null
                && "Fout".equals(shadowOf(ShadowAlertDialog.getLatestDialog()).getTitle().toString()));
        // The failed invite adds no post; only the earlier one is stored.
        assertEquals(1, SocialServer.facebookPosts().size());
    }

    @Test
    public void twitterInvitesFetchFriendsInviteUsersAndTweetToOthers() throws Exception {
        TestSupport.loggedIn("tok-anna", "twitter");
        TestSupport.twitterLogin("tw-token-anna", "tw-secret-anna", "2001");
        Intent friends = inviteFriends();
        @SuppressWarnings("unchecked")
        ArrayList<FacebookItems> items = (ArrayList<FacebookItems>) friends.getSerializableExtra("JSONString");
        // The first Twitter friend's getmPlaceID is "bramj", a value set by the server's data.
        assertEquals("bramj", items.get(0).getmPlaceID());

        InviteFriendsActivity invite = InviteFriendsActivityTest.open(friends);
        InviteFriendsActivityTest.tapFriend(invite, 0);
        // Two messages: the one tok-bram already had plus this invite, so the first friend is
        // invited through the backend, not by tweet.
        TestSupport.waitUntil(() -> BackendServer.messages("tok-bram").size() == 2);
        TestSupport.waitUntil(() -> BackendServer.loyalty().contains("tok-anna|send_invite|12"));

        InviteFriendsActivityTest.tapFriend(invite, 1);
        TestSupport.waitUntil(() -> SocialServer.tweets().size() == 1);
        // The second friend gets a tweet instead, which starts with their @ name.
        assertEquals("@daanb Ga je mee naar Spinning bij  op donderdag 17 december om 19:00 !? - #connecttobefit",
                SocialServer.tweets().get(0).get("text"));
    }
}
