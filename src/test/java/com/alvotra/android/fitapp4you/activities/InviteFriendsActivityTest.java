/*
 * Tests the invite screen's friend list: its sort order, the search box filter and the gym colour
 * fallback. The static open, names and tapFriend helpers are also used by ConfirmInvitationsTest,
 * which passes in the intent that the confirmation screen started.
 */
package com.alvotra.android.fitapp4you.activities;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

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

@RunWith(AppTestRunner.class)
public class InviteFriendsActivityTest {

    @Before
    public void setUp() {
        TestSupport.startStandIns();
    }

    /** The invite screen, opened with the intent that the confirmation screen sent. */
    static InviteFriendsActivity open(Intent friends) {
        // setup runs the activity through create, start and resume; idle then runs whatever those
        // steps posted to the main thread.
        InviteFriendsActivity screen = Robolectric.buildActivity(InviteFriendsActivity.class, friends).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return screen;
    }

    /**
     * Reads the names from the list's adapter, so it returns what the current search filter
     * leaves, in adapter order.
     */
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
        // populateItems makes the ListView build its child views, which performItemClick needs
        // before it can click a position.
        shadowOf(list).populateItems();
        shadowOf(list).performItemClick(position);
    }

    @Test
    public void listsFriendsSortedAndFiltersThemBySearch() throws Exception {
        TestSupport.loggedIn("tok-anna", "facebook");
        TestSupport.facebookSession("fb-token-anna");
        // A gym without a colour of its own: both screens take the default blue.
        TestSupport.prefs().edit().putString(com.alvotra.android.fitapp4you.utils.Constants.GYM_COLOR_1, "").commit();
        InviteFriendsActivity screen = open(ConfirmInvitationsTest.inviteFriends());
        assertEquals(0xFF0082C7, ((ColorDrawable) screen.findViewById(R.id.gymselect_upperlayout).getBackground()).getColor());
        // Sorted by plain character order: the lowercase "carla Smit" comes after the capitalised
        // names, since 'c' sorts after 'B', 'D' and 'E'.
        assertEquals(List.of("Bram Jansen", "Daan Bakker", "Eva Visser", "carla Smit"), names(screen));

        EditText search = (EditText) screen.findViewById(R.id.friendinvite_searchbox);
        // Matching ignores case: "CARLA" finds "carla Smit".
        search.setText("CARLA");
        assertEquals(List.of("carla Smit"), names(screen));
        // "s" keeps every name that contains an s in either case; only "Daan Bakker" has none.
        search.setText("s");
        assertEquals(List.of("Bram Jansen", "Eva Visser", "carla Smit"), names(screen));
        search.setText("");
        assertEquals(4, names(screen).size());
    }
}
