package com.alvotra.android.fitapp4you.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import backend.BackendServer;

import com.alvotra.android.fitapp4you.AppTestRunner;
import com.alvotra.android.fitapp4you.R;
import com.alvotra.android.fitapp4you.TestSupport;
import com.alvotra.android.fitapp4you.items.FacebookItems;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(AppTestRunner.class)
public class InviteFriendsActivityTest {

    static final String FRIENDS = "{\"data\":["
            + "{\"id\":\"1009\",\"name\":\"Daan Bakker\",\"picture\":{\"data\":{\"url\":\"http://localhost:8089/api/images/friend.png\"}}},"
            + "{\"id\":\"1002\",\"name\":\"Bram de Boer\",\"picture\":{\"data\":{\"url\":\"http://localhost:8089/api/images/friend.png\"}}},"
            + "{\"id\":\"1003\",\"name\":\"carla Visser\",\"picture\":{\"data\":{\"url\":\"http://localhost:8089/api/images/friend.png\"}}}]}";

    @Before
    public void setUp() {
        TestSupport.startStandIns();
    }

    /** The invite screen as the confirmation screen opens it with the friends it fetched. */
    static InviteFriendsActivity open(Intent friends) {
        friends.setClass(RuntimeEnvironment.getApplication(), InviteFriendsActivity.class)
                .putExtra("eventID", 12).putExtra("eventDate", "donderdag 17 december")
                .putExtra("eventName", "Spinning").putExtra("eventTime", "19:00").putExtra("realDate", "17-12-2026");
        InviteFriendsActivity screen = Robolectric.buildActivity(InviteFriendsActivity.class, friends).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    static List<String> names(InviteFriendsActivity screen) {
        ListView list = (ListView) screen.findViewById(R.id.invite_listview);
        List<String> names = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((FacebookItems) list.getAdapter().getItem(i)).getmName());
        }
        return names;
    }

    static void tapFriend(InviteFriendsActivity screen, int position) {
        ListView list = (ListView) screen.findViewById(R.id.invite_listview);
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(position);
    }

    @Test
    public void listsFriendsSortedAndFiltersThemBySearch() {
        TestSupport.loggedIn("tok-anna", "facebook");
        InviteFriendsActivity screen = open(new Intent().putExtra("JSONString", FRIENDS));
        assertEquals(List.of("Bram de Boer", "Daan Bakker", "carla Visser"), names(screen));

        EditText search = (EditText) screen.findViewById(R.id.friendinvite_searchbox);
        search.setText("CARLA");
        assertEquals(List.of("carla Visser"), names(screen));
        search.setText("a");
        assertEquals(List.of("Bram de Boer", "Daan Bakker", "carla Visser"), names(screen));
        search.setText("");
        assertEquals(3, names(screen).size());
    }

    @Test
    public void invitesAFriendWhoUsesTheApp() throws Exception {
        TestSupport.loggedIn("tok-anna", "facebook");
        InviteFriendsActivity screen = open(new Intent().putExtra("JSONString", FRIENDS));
        tapFriend(screen, 0);

        TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestDialog() != null);
        assertEquals("Vriend uitgenodigd", shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).getMessage().toString());
        String[] message = BackendServer.messages("tok-bram").get(1);
        assertEquals("unread", message[2]);
        assertTrue(message[1].startsWith("Wil je met mij naar Spinning bij Sportstudio Buiten op "));
        TestSupport.waitUntil(() -> BackendServer.loyalty().contains("tok-anna|send_invite|12"));
    }
}
