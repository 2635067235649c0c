package com.alvotra.android.fitapp4you.bdmsocialmedia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import backend.BackendServer;
import social.SocialServer;

import com.alvotra.android.fitapp4you.AppTestRunner;
import com.alvotra.android.fitapp4you.TestSupport;
import com.alvotra.android.fitapp4you.utils.Constants;

import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(AppTestRunner.class)
public class SocialMediaTest {

    @Before
    public void setUp() {
        TestSupport.startStandIns();
        TestSupport.loggedIn("tok-anna", "facebook");
        // The Facebook test later changes only the latitude to lose the nearby place. The Facebook
        // page address stored here reappears in the posted message.
        TestSupport.prefs().edit().putString(Constants.GYM_LAT, "52.0907").putString(Constants.GYM_LONG, "5.1214")
                .putString(Constants.GYM_FACEBOOK, "facebook.com/sportstudiobuiten").commit();
    }

    static Bundle checkInTexts() {
        Bundle bundle = new Bundle();
        bundle.putString("dialogMessage", "Inchecken...");
        bundle.putString("toast", "Ingecheckt!");
        bundle.putString("message", "Ingecheckt bij Sportstudio Buiten #connecttobefit");
        return bundle;
    }

    @Test
    public void factoryGivesEachNetworkItsClass() {
        assertTrue(SocialMediaFactory.getMedia(SocialMediaFactory.FACEBOOK) instanceof SocialMediaFacebook);
        assertTrue(SocialMediaFactory.getMedia(SocialMediaFactory.TWITTER) instanceof SocialMediaTwitter);
        // Email has a factory constant but no SocialMedia class, so getMedia gives null for it.
        assertNull(SocialMediaFactory.getMedia(SocialMediaFactory.EMAIL));
    }

    @Test
    public void checksInOnFacebookAtTheGymsPlace() throws Exception {
        TestSupport.facebookSession("fb-token-anna");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SocialMedia facebook = SocialMediaFactory.getMedia(SocialMediaFactory.FACEBOOK);
        facebook.uiHandler(activity);
        facebook.checkIn(activity, checkInTexts());

        TestSupport.waitUntil(() -> SocialServer.facebookPosts().size() == 1);
        Map<String, String> post = SocialServer.facebookPosts().get(0);
        assertEquals("feed", post.get("path"));
        // With the gym at 52.0907, 5.1214, SocialServer supplies place 555000111 and the post is
        // tied to it.
        assertEquals("555000111", post.get("place"));
        // The posted text is not the Bundle's "message" but a Facebook text built from the gym
        // name and its stored Facebook page.
        assertEquals("Aan het sporten bij Sportstudio Buiten (facebook.com/sportstudiobuiten) - Connect to be fit!", post.get("message"));
        // The toast shows the Bundle's "toast" entry. The loyalty entry shows the backend got Type
        // checkin_to_gym with SubjectId 1 for this user's token.
        TestSupport.waitUntil(() -> "Ingecheckt!".equals(ShadowToast.getTextOfLatestToast()));
        TestSupport.waitUntil(() -> BackendServer.loyalty().contains("tok-anna|checkin_to_gym|1"));

        // No place near the gym: the same text goes out as a plain post.
        TestSupport.prefs().edit().putString(Constants.GYM_LAT, "51.0").commit();
        facebook.checkIn(activity, checkInTexts());
        TestSupport.waitUntil(() -> SocialServer.facebookPosts().size() == 2);
        assertNull(SocialServer.facebookPosts().get(1).get("place"));
        // The unchanged message shows that the text does not depend on whether a place was found.
        assertEquals(post.get("message"), SocialServer.facebookPosts().get(1).get("message"));
    }

    @Test
    public void checksInOnTwitterWithATweet() throws Exception {
        TestSupport.twitterLogin("tw-token-anna", "tw-secret-anna", "2001");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SocialMediaFactory.getMedia(SocialMediaFactory.TWITTER).checkIn(activity, checkInTexts());

        TestSupport.waitUntil(() -> SocialServer.tweets().size() == 1);
        // Twitter posts the Bundle's "message" text as it stands, unlike Facebook, which builds
        // its own.
        assertEquals("Ingecheckt bij Sportstudio Buiten #connecttobefit", SocialServer.tweets().get(0).get("text"));
        TestSupport.waitUntil(() -> "Ingecheckt!".equals(ShadowToast.getTextOfLatestToast()));
        TestSupport.waitUntil(() -> BackendServer.loyalty().contains("tok-anna|checkin_to_gym|1"));
    }

    @Test
    public void galleryMessagesFillTheValueForEachNetwork() {
        SocialMessages messages = new SocialMessages(RuntimeEnvironment.getApplication());
        // Each network has its own gallery template, and "Zomer" fills the gallery name in all
        // three.
        assertEquals("Bekijk deze foto uit de galerij van Zomer! - Connect to be fit!",
                messages.getMessage(SocialMessages.SOCIAL_TYPE_FACEBOOK, SocialMessages.POST_TYPE_GALLERY, "Zomer"));
        assertEquals("Foto uit de galerij van Zomer #connecttobefit",
                messages.getMessage(SocialMessages.SOCIAL_TYPE_TWITTER, SocialMessages.POST_TYPE_GALLERY, "Zomer"));
        assertEquals("Bekijk deze foto uit de galerij van Zomer",
                messages.getMessage(SocialMessages.SOCIAL_TYPE_EMAIL, SocialMessages.POST_TYPE_GALLERY, "Zomer"));
        // A post type other than POST_TYPE_GALLERY, here 1, and an unknown network such as
        // "instagram" both give null rather than throwing.
        assertNull(messages.getMessage(SocialMessages.SOCIAL_TYPE_FACEBOOK, 1, "Zomer"));
        assertNull(messages.getMessage("instagram", SocialMessages.POST_TYPE_GALLERY, "Zomer"));
    }
}
