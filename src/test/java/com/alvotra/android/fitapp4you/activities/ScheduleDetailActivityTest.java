/*
 * Tests the event detail screen against the backend and social servers: how an event is shown,
 * when the go button works, signing up and off, favourites, video playback, and likes on Facebook
 * and Twitter. Each test logs in through TestSupport and opens the screen with open, which waits
 * until the fetched event is displayed. It then clicks views, menu items or dialog buttons and
 * waits for what the servers record. Event ids select the server's data for each case, and dates
 * come from day so that they stay relative to today.
 */
package com.alvotra.android.fitapp4you.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alvotra.android.fitapp4you.AppTestRunner;
import com.alvotra.android.fitapp4you.R;
import com.alvotra.android.fitapp4you.TestSupport;
import com.alvotra.android.fitapp4you.items.EventItem;
import com.alvotra.android.fitapp4you.utils.FixedViewFlipper;

import java.text.SimpleDateFormat;
import java.util.Date;

import android.app.AlertDialog;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.widget.Toast;

import backend.BackendServer;
import social.SocialServer;

import com.alvotra.android.fitapp4you.utils.Constants;
import com.google.android.youtube.player.YouTubeStandalonePlayer;
import com.koushikdutta.urlimageviewhelper.UrlImageViewHelper;

import java.util.Map;

import org.json.JSONObject;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class ScheduleDetailActivityTest {

    /**
     * Milliseconds in a day, 24 × 3600 × 1000 = 86,400,000, held as a long so that day's product
     * with the offset is computed as a long.
     */
    static final long DAY = 24L * 3600 * 1000;

    @Before
    public void setUp() {
        TestSupport.startStandIns();
    }

    static String day(int offset) {
        // Formats the date offset days from now as dd-MM-yyyy, for example day(1) for tomorrow and
        // day(-1) for yesterday, in the default time zone.
        return new SimpleDateFormat("dd-MM-yyyy").format(new Date(System.currentTimeMillis() + offset * DAY));
    }

    /** Opens the screen as the schedule list does, and waits until the event is fetched. */
    static ScheduleDetailActivity open(int eventId, String date) throws Exception {
        Intent intent = new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ScheduleDetailActivity.class);
        // The intent carries only a minimal EventItem with the id and an activity name; the screen
        // fetches the rest from the backend.
        intent.putExtra("event", new EventItem(new JSONObject("{\"id\":" + eventId + ",\"activity\":{\"name\":\"Les\"},\"facility\":{},\"instructor\":{}}")));
        intent.putExtra("date", date);
        final ScheduleDetailActivity screen = Robolectric.buildActivity(ScheduleDetailActivity.class, intent).setup().get();
        // The flipper switches to child 1 once the event is shown, so every check made after open
        // reads filled views.
        TestSupport.waitUntil(() -> ((FixedViewFlipper) screen.findViewById(R.id.detailpage_viewflip)).getDisplayedChild() == 1);
        return screen;
    }

    static String text(ScheduleDetailActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheEventWithItsChangesInRed() throws Exception {
        TestSupport.loggedIn("tok-anna", "facebook");
        TestSupport.prefs().edit().putString(Constants.GYM_COLOR_1, "").commit();
        ScheduleDetailActivity screen = open(11, day(1));
        // An empty GYM_COLOR_1 falls back to 0xFF0082C7, as on the invite screen.
        assertEquals(0xFF0082C7, ((TextView) screen.findViewById(R.id.detailpage_location)).getCurrentTextColor());

        assertEquals("Zaal 2", text(screen, R.id.detailpage_locationnametext));
        // For event 11 the location and start date texts are drawn in Color.RED, while for the
        // teacher name only the text is checked.
        assertEquals(Color.RED, ((TextView) screen.findViewById(R.id.detailpage_locationnametext)).getCurrentTextColor());
        assertEquals("Sanne Smit", text(screen, R.id.detailpage_teachernametext));
        assertEquals(Color.RED, ((TextView) screen.findViewById(R.id.detailpage_startdatetext)).getCurrentTextColor());
        assertTrue(text(screen, R.id.detailpage_startdatetext).endsWith(" om 13:00"));
        assertEquals("Gemiddeld", text(screen, R.id.detailpage_niveautext));
        assertEquals("Aanmelden", text(screen, R.id.detailpage_gobtn));
        assertTrue(screen.findViewById(R.id.detailpage_gobtn).isClickable());
        LinearLayout related = (LinearLayout) screen.findViewById(R.id.detailpage_listview_alsogiven);
        // Two other times on the same date are listed, each as the date plus " om " plus the time.
        assertEquals(2, related.getChildCount());
        assertEquals(day(1) + " om 09:00", ((TextView) related.getChildAt(0)).getText().toString());
        assertEquals(day(1) + " om 19:00", ((TextView) related.getChildAt(1)).getText().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.indicator).getVisibility());
    }

    static AlertDialog dialog() {
        // Returns the most recent dialog that Robolectric recorded, cast so its buttons can be
        // reached.
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static void click(AlertDialog dialog, int which) {
        // Idles the main looper after the click so that handlers posted by the button run before
        // the test checks anything.
        dialog.getButton(which).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void greysTheGoButtonForPastCancelledOrWithoutSocialLogin() throws Exception {
        TestSupport.loggedIn("tok-anna", "twitter");
        // With a Twitter login the button is not clickable for event 12 yesterday or for event 14
        // tomorrow; event 13 tomorrow is clickable, so for event 14 the date is not the cause.
        assertFalse(open(12, day(-1)).findViewById(R.id.detailpage_gobtn).isClickable());
        assertFalse(open(14, day(1)).findViewById(R.id.detailpage_gobtn).isClickable());
        assertTrue(open(13, day(1)).findViewById(R.id.detailpage_gobtn).isClickable());
        // Switching LOGIN_TYPE to email, with nothing else changed, makes event 13's button
        // unclickable too.
        TestSupport.prefs().edit().putString(Constants.LOGIN_TYPE, "email").commit();
        assertFalse(open(13, day(1)).findViewById(R.id.detailpage_gobtn).isClickable());
    }

    @Test
    public void mediaPagerHidesDotsForOneItemAndHidesWithoutMedia() throws Exception {
        TestSupport.loggedIn("tok-anna", "facebook");
        ScheduleDetailActivity yoga = open(13, day(1));
        // Event 13 shows the media pager but hides the dots; event 15 hides both the pager and the
        // also-given heading.
        assertEquals(View.VISIBLE, yoga.findViewById(R.id.activity_detail_imagepagerlayout).getVisibility());
        assertEquals(View.GONE, yoga.findViewById(R.id.indicator).getVisibility());
        ScheduleDetailActivity bodypump = open(15, day(1));
        assertEquals(View.GONE, bodypump.findViewById(R.id.activity_detail_imagepagerlayout).getVisibility());
        assertEquals(View.GONE, bodypump.findViewById(R.id.detailpage_textview_alsogiven).getVisibility());
    }

    @Test
    public void signsUpSharesAndSignsOff() throws Exception {
        TestSupport.loggedIn("tok-anna", "twitter");
        TestSupport.twitterLogin("tw-token-anna", "tw-secret-anna", "2001");
        String date = day(1);
        // A Twitter login, so the sign-up dialog offers sharing on Twitter.
        final ScheduleDetailActivity screen = open(12, date);
        final Button go = (Button) screen.findViewById(R.id.detailpage_gobtn);
        // The sign-up starts only once the header image is in UrlImageViewHelper's cache.
        TestSupport.waitUntil(() -> UrlImageViewHelper.getCachedBitmap("http://localhost:8089/api/images/spinning.png") != null);

        go.performClick();
        assertTrue(shadowOf(dialog()).getMessage().toString().contains("delen op twitter"));
        // The positive button starts the confirmation screen with the event's extras, and a tweet
        // follows.
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        Intent confirm = shadowOf(screen).getNextStartedActivity();
        assertEquals(ScheduleConfirmActivity.class.getName(), confirm.getComponent().getClassName());
        assertEquals(12, confirm.getIntExtra("eventID", 0));
        assertEquals(date, confirm.getStringExtra("eventDate"));
        assertEquals("19:00", confirm.getStringExtra("startTime"));
        assertEquals("Anna de Vries", confirm.getStringExtra("instructorName"));
        TestSupport.waitUntil(() -> SocialServer.tweets().size() == 1);
        assertTrue(SocialServer.tweets().get(0).get("text").startsWith("Ik ga naar Spinning op "));

        // The button text changes to Afmelden once the sign-up returns, and the server then lists
        // tok-anna as a participant of event 12 on that date.
        TestSupport.waitUntil(() -> go.getText().toString().equals("Afmelden"));
        assertTrue(BackendServer.isParticipant("tok-anna", 12, date));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.avtivity_detail_button_invite_another_friend).getVisibility());
        TestSupport.waitUntil(() -> BackendServer.loyalty().contains("tok-anna|participate_event|12"));

        // A second click on the same button signs off, with no dialog, and turns the text back.
        go.performClick();
        TestSupport.waitUntil(() -> go.getText().toString().equals("Aanmelden"));
        assertFalse(BackendServer.isParticipant("tok-anna", 12, date));
        assertEquals("U bent afgemeld", ShadowToast.getTextOfLatestToast());
        // Sign-up and sign-off each add their own loyalty entry with the event id.
        TestSupport.waitUntil(() -> BackendServer.loyalty().contains("tok-anna|cancel_participate_event|12"));
    }

    @Test
    public void aSignUpThatCannotReachTheBackendIsNotShownAsDone() throws Exception {
        TestSupport.loggedIn("tok-anna", "facebook");
        ScheduleDetailActivity screen = open(12, day(1));
        // Toggling the favourite first shows that the backend can be reached before the base URL
        // is changed.
        screen.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, favoriteItem(screen));
        TestSupport.waitUntil(() -> "Favoriet toegevoegd".equals(ShadowToast.getTextOfLatestToast()));

        // The backend can no longer be reached.
        java.lang.reflect.Field baseUrl = ScheduleDetailActivity.class.getDeclaredField("BASE_URL");
        baseUrl.setAccessible(true);
        // setAccessible lets the test write the field whatever its access; because the field is
        // static, the new address applies to the screen that is already open.
        baseUrl.set(null, "http://localhost:1/api/");
        Button go = (Button) screen.findViewById(R.id.detailpage_gobtn);
        go.performClick();
        // After the negative button, the failed backend call shows up as the toast below, and the
        // button keeps its sign-up text.
        click(dialog(), AlertDialog.BUTTON_NEGATIVE);
        TestSupport.waitUntil(() -> "Evenement is al afgelopen".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("Aanmelden", go.getText().toString());
    }

    @Test
    public void facebookLoginAfterOpeningKeepsResultsAndSavingWorking() throws Exception {
        TestSupport.loggedIn("tok-anna", "twitter");
        ScheduleDetailActivity screen = open(15, day(1));
        // The login type changes to Facebook only after the screen has opened with a Twitter
        // login.
        TestSupport.prefs().edit().putString(Constants.LOGIN_TYPE, "facebook").commit();
        // The video player returns, then the screen is rotated.
        screen.onActivityResult(1, android.app.Activity.RESULT_OK, null);
        android.os.Bundle saved = new android.os.Bundle();
        screen.onSaveInstanceState(saved);
        // getBoolean's default is true, so this passes only if the screen wrote the key as false.
        assertFalse(saved.getBoolean("pendingPublishReauthorization", true));
    }

    @Test
    public void coachClubMemberWithoutActiveCoachingGoesToProfile() throws Exception {
        TestSupport.loggedIn("tok-anna", "facebook");
        TestSupport.prefs().edit().putBoolean(Constants.COACH_CLUB, true).commit();
        ScheduleDetailActivity screen = open(12, day(1));
        // goToProfile is a static flag, so it is cleared first and only this test's click can set
        // it.
        MainActivity.goToProfile = false;

        screen.findViewById(R.id.detailpage_gobtn).performClick();
        // With COACH_CLUB set, the negative button sets the flag, finishes the screen and signs
        // nothing up.
        click(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(MainActivity.goToProfile);
        assertTrue(screen.isFinishing());
        assertFalse(BackendServer.isParticipant("tok-anna", 12, day(1)));
    }

    /** The action bar's menu, made as Android makes it, and its one item. */
    static android.view.MenuItem favoriteItem(ScheduleDetailActivity screen) {
        // A RoboMenu is filled by the screen's own onCreatePanelMenu, so the returned item is the
        // one the screen creates and later updates.
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(screen);
        screen.onCreatePanelMenu(android.view.Window.FEATURE_OPTIONS_PANEL, menu);
        return menu.getItem(0);
    }

    @Test
    public void favoriteTogglesAtTheBackendAndInPreferences() throws Exception {
        TestSupport.loggedIn("tok-anna", "facebook");
        TestSupport.prefs().edit().putString("favorite", "6").commit();
        ScheduleDetailActivity screen = open(12, day(1));

        android.view.MenuItem favorite = favoriteItem(screen);
        screen.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, favorite);
        // Favourites are a comma-separated id list: "6" becomes "6,3" when id 3 is added for event
        // 12.
        assertEquals("6,3", TestSupport.prefs().getString("favorite", ""));
        assertEquals(R.drawable.icon_favorite_active, shadowOf(favorite.getIcon()).getCreatedFromResId());
        // The backend call runs in the background, so the server's favourites and the loyalty
        // entry have to be awaited, while the preferences and the icon change at once.
        TestSupport.waitUntil(() -> BackendServer.favorites("tok-anna").contains(3)
                && BackendServer.loyalty().contains("tok-anna|favorite_activity|3"));

        screen.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, favorite);
        // The second toggle removes 3 again, leaving "6", and sets the inactive icon.
        assertEquals("6", TestSupport.prefs().getString("favorite", ""));
        assertEquals(R.drawable.icon_favorite_notactive, shadowOf(favorite.getIcon()).getCreatedFromResId());
        TestSupport.waitUntil(() -> !BackendServer.favorites("tok-anna").contains(3));
    }

    @Test
    public void favoriteWithoutTokenOffersLogin() throws Exception {
        // An empty backend token makes the favourite action open a dialog whose positive button
        // starts LoginActivity.
        TestSupport.loggedIn("", "facebook");
        ScheduleDetailActivity screen = open(12, day(1));
        screen.onMenuItemSelected(android.view.Window.FEATURE_OPTIONS_PANEL, favoriteItem(screen));
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    static View playIcon(ScheduleDetailActivity screen) {
        // Only pages the ViewPager has created are its children, and the first of them with a
        // visible play icon is returned; no such page is treated as a failure.
        ViewPager pager = (ViewPager) screen.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            View play = pager.getChildAt(i).findViewById(R.id.header_play);
            if (play.getVisibility() == View.VISIBLE) {
                return play;
            }
        }
        throw new AssertionError("no video page");
    }

    @Test
    public void playsYoutubeOrShowsServiceMissingAndOpensVimeo() throws Exception {
        TestSupport.loggedIn("tok-anna", "facebook");
        ScheduleDetailActivity spinning = open(10, day(1));
        playIcon(spinning).performClick();
        // No app handles YouTube's player intent yet, so a dialog shows and nothing is started.
        assertTrue(dialog().isShowing());
        assertEquals(null, shadowOf(spinning).getNextStartedActivity());

        // Registers a YouTube activity for an intent that the library builds for video abc123XYZ;
        // after that, the click starts the player instead of showing the dialog.
        Intent player = YouTubeStandalonePlayer.createVideoIntent(spinning, "key", "abc123XYZ", 0, true, true);
        ResolveInfo youtube = new ResolveInfo();
        youtube.activityInfo = new android.content.pm.ActivityInfo();
        youtube.activityInfo.packageName = YouTubeStandalonePlayer.YOUTUBE_PACKAGE;
        youtube.activityInfo.name = "StandalonePlayerActivity";
        shadowOf(spinning.getPackageManager()).addResolveInfoForIntent(player, youtube);
        playIcon(spinning).performClick();
        Intent started = shadowOf(spinning).getNextStartedActivity();
        assertEquals(YouTubeStandalonePlayer.ACTION_PLAY, started.getAction());
        assertEquals("abc123XYZ", started.getStringExtra(YouTubeStandalonePlayer.EXTRA_VIDEO_ID));

        ScheduleDetailActivity zumba = open(16, day(1));
        playIcon(zumba).performClick();
        // Event 16's video opens by starting an intent with the Vimeo player URL as its data.
        assertEquals(Uri.parse("http://player.vimeo.com/video/76979871"), shadowOf(zumba).getNextStartedActivity().getData());
    }

    @Test
    public void instructorAndFacilityOpenTheirScreens() throws Exception {
        TestSupport.loggedIn("tok-anna", "facebook");
        ScheduleDetailActivity screen = open(12, day(1));
        screen.findViewById(R.id.detailpage_teachernametext).performClick();
        // The teacher and location texts start screens with staffID 5 and facilityID 2 from event
        // 12's data.
        assertEquals(5, shadowOf(screen).getNextStartedActivity().getIntExtra("staffID", 0));
        screen.findViewById(R.id.detailpage_locationnametext).performClick();
        assertEquals(2, shadowOf(screen).getNextStartedActivity().getIntExtra("facilityID", 0));
    }

    /** Likes the event on the media page shown, and waits for the network's answer. */
    static Map<String, String> like(ScheduleDetailActivity screen, int page, java.util.function.Supplier<java.util.List<Map<String, String>>> posts) throws Exception {
        // Counts the posts before the tap so that the new one is found at that index.
        int before = posts.get().size();
        // A page of -1 leaves the pager where it is; otherwise the like waits for the header image
        // to be cached and then selects the page.
        if (page >= 0) {
            TestSupport.waitUntil(() -> UrlImageViewHelper.getCachedBitmap("http://localhost:8089/api/images/spinning.png") != null);
            ((ViewPager) screen.findViewById(R.id.pager)).setCurrentItem(page);
        }
        screen.findViewById(R.id.detailpage_likebtn).performClick();
        // Polls until the list grows; the new entry sits at index before.
        TestSupport.waitUntil(() -> posts.get().size() > before);
        return posts.get().get(before);
    }

    @Test
    public void likesOnFacebookWithPhotoVideoOrText() throws Exception {
        TestSupport.loggedIn("tok-anna", "facebook");
        TestSupport.facebookSession("fb-token-anna");
        ScheduleDetailActivity spinning = open(10, day(1));

        Map<String, String> photo = like(spinning, 0, SocialServer::facebookPosts);
        // Page 0 with a cached image posts a JPEG to photos.
        assertEquals("photos", photo.get("path"));
        assertTrue(photo.get("message").startsWith("Ik vind Spinning op "));
        assertEquals("image/jpeg", photo.get("picture.type"));
        TestSupport.waitUntil(() -> "Status update gelukt !".equals(ShadowToast.getTextOfLatestToast()));
        // The loyalty entry for this like of event 10 names id 3, not the event id.
        TestSupport.waitUntil(() -> BackendServer.loyalty().contains("tok-anna|like_activity|3"));

        Map<String, String> video = like(spinning, 1, SocialServer::facebookPosts);
        // Page 1 posts to feed with the YouTube watch link of the video.
        assertEquals("feed", video.get("path"));
        assertEquals("http://www.youtube.com/watch?v=abc123XYZ", video.get("link"));

        // The photo is no longer in the image cache: the like goes out as text.
        ((ViewPager) spinning.findViewById(R.id.pager)).setCurrentItem(0);
        UrlImageViewHelper.remove("http://localhost:8089/api/images/spinning.png");
        assertEquals("feed", like(spinning, -1, SocialServer::facebookPosts).get("path"));

        // Event 15 has no media, so its like is text only, without a link.
        Map<String, String> text = like(open(15, day(1)), -1, SocialServer::facebookPosts);
        assertTrue(text.get("message").startsWith("Ik vind Bodypump op "));
        assertEquals(null, text.get("link"));
    }

    @Test
    public void likesOnTwitterWithPhotoVideoOrText() throws Exception {
        TestSupport.loggedIn("tok-anna", "twitter");
        TestSupport.twitterLogin("tw-token-anna", "tw-secret-anna", "2001");
        ScheduleDetailActivity spinning = open(10, day(1));

        Map<String, String> photo = like(spinning, 0, SocialServer::tweets);
        // Tweets record whether media was attached: yes for the photo page.
        assertEquals("yes", photo.get("media"));
        assertTrue(photo.get("text").startsWith("Spinning op "));
        TestSupport.waitUntil(() -> "Tweet is geplaatst !".equals(ShadowToast.getTextOfLatestToast()));
        TestSupport.waitUntil(() -> BackendServer.loyalty().contains("tok-anna|like_activity|3"));

        Map<String, String> video = like(spinning, 1, SocialServer::tweets);
        // A video like appends the watch link to the tweet text.
        assertTrue(video.get("text").endsWith(" http://www.youtube.com/watch?v=abc123XYZ"));

        Map<String, String> text = like(open(15, day(1)), -1, SocialServer::tweets);
        assertEquals("no", text.get("media"));
        // A text-only tweet for event 15 carries no media and ends with the hashtag text.
        assertTrue(text.get("text").endsWith(" is leuk! -  #connecttobefit"));
    }

    @Test
    public void likeWithoutSocialLoginOffersLoginAndFacebookErrorsShowAToast() throws Exception {
        TestSupport.loggedIn("tok-anna", "email");
        ScheduleDetailActivity screen = open(15, day(1));
        screen.findViewById(R.id.detailpage_likebtn).performClick();
        // With an email login, liking offers a login, and the dialog's positive button starts
        // LoginActivity.
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(LoginActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());

        TestSupport.loggedIn("tok-anna", "facebook");
        // A session with "expired-token" makes Facebook's answer fail: the failure toast shows and
        // the server stores no post.
        TestSupport.facebookSession("expired-token");
        open(15, day(1)).findViewById(R.id.detailpage_likebtn).performClick();
        TestSupport.waitUntil(() -> "Status update mislukt, probeer het later nog eens".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(SocialServer.facebookPosts().isEmpty());
    }
}
