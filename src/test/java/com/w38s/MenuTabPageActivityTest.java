/*
 * Opens the tabbed menu page for a page id and checks what the server's menu_tab_pages data turns
 * into. No user is logged in. The "layanan" page serves three tabs: a list whose first row links
 * to notifications, a grid with three columns, and an empty tab. One test changes the backend data
 * behind the empty tab and presses reset, then expects the new item to appear while the tab count
 * and the selection stay the same. An unknown id must leave no tabs, hide the progress bar and
 * show the server's message in a dialog.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import belanja.kuota.id.R;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import testutil.AppTest;

public class MenuTabPageActivityTest extends AppTest {
    /**
     * Set by open; the tabs and list helpers read their views from it, so open must run first.
     */
    private MenuTabPageActivity activity;

    /** No login: the page asks for no user, and AppSession then starts screens from this activity. */
    private void open(String id) {
        // The "id" extra names the page that the activity asks the server for.
        Intent intent = new Intent(context, MenuTabPageActivity.class).putExtra("id", id);
        activity = Robolectric.buildActivity(MenuTabPageActivity.class, intent).setup().get();
    }

    private TabLayout tabs() {
        return activity.findViewById(R.id.tabs);
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recyclerView);
    }

    @Test
    public void showsTabsAndOpensItemLink() {
        open("layanan");
        // Tabs arrive with the server's answer, so the tests go on only once all three exist.
        waitUntil(() -> tabs().getTabCount() == 3);
        assertEquals("Layanan", ((MaterialToolbar) activity.findViewById(R.id.toolbar)).getTitle().toString());
        // The check counts laid-out rows, not just adapter items, so the row clicked below exists.
        waitUntil(() -> list().getChildCount() == 2);
        assertEquals("Notifikasi", ((TextView) list().getChildAt(0).findViewById(R.id.title)).getText().toString());

        list().getChildAt(0).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // The first row's link is expected to open the notification screen.
        assertEquals(NotificationActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void gridTabUsesColumnsAndEmptyTabShowsEmptyLayout() {
        open("layanan");
        waitUntil(() -> tabs().getTabCount() == 3);
        tabs().getTabAt(1).select();
        // Selecting the second tab switches the list to a grid with three spans and hides the
        // empty layout.
        assertEquals(3, ((GridLayoutManager) list().getLayoutManager()).getSpanCount());
        assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());

        tabs().getTabAt(2).select();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.empty).getVisibility());
        // The third tab has no items, so the empty layout shows and the adapter is empty.
        assertEquals(0, list().getAdapter().getItemCount());
    }

    @Test
    public void resetOnAnEmptyTabAsksTheServerAgainAndShowsItsAnswer() throws Exception {
        open("layanan");
        waitUntil(() -> tabs().getTabCount() == 3);
        tabs().getTabAt(2).select();
        // Adds an item to the third tab in the backend data only after the tab has already been
        // shown empty. The item can therefore appear only if reset sends a new request.
        backend.data.getJSONObject("menu_tab_pages").getJSONObject("layanan").getJSONArray("tabs").getJSONObject(2)
                .getJSONArray("items").put(new JSONObject("{\"title\":\"Promo Baru\",\"icon\":\"\",\"link\":\"/faq\"}"));
        activity.findViewById(R.id.reset).performClick();

        // Checks both the adapter count and a laid-out child, so the row read below is bound to
        // the new data.
        waitUntil(() -> list().getAdapter().getItemCount() == 1 && list().getChildCount() == 1);
        assertEquals(3, tabs().getTabCount());
        // Reset must keep the user on the third tab (position 2) instead of jumping back to the
        // first.
        assertEquals(2, tabs().getSelectedTabPosition());
        assertEquals("Promo Baru", ((TextView) list().getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());
    }

    @Test
    public void unknownPageShowsServerMessage() {
        open("tidak-ada");
        waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        // An unknown page builds no tabs and hides the progress bar, and its dialog must still be
        // showing.
        assertEquals(0, tabs().getTabCount());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }
}
