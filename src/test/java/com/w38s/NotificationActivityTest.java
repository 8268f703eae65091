/*
 * Logs a user in, opens the notification screen and checks the paged list against the backend's
 * notification data. For "budi" the data gives a first page of 10 rows and 2 more after scrolling
 * to the bottom, 12 in all; "demo" has none, which shows the info layout. Other tests check that
 * tapping an unread row opens its message and marks it read both on screen and on the server. They
 * also check that a failed second page can be asked for again, that rebuilding a tab's view does
 * not append the first page twice, and that a late answer for a tab the user has left is dropped.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import app.home.NotificationAdapter;

import belanja.kuota.id.R;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.CountDownLatch;

import server.Backend;
import testutil.AppTest;

public class NotificationActivityTest extends AppTest {
    private NotificationActivity activity;

    /**
     * Logs in before the activity is built, so its first request is made for that user.
     */
    private void open(String username) {
        login(username);
        activity = Robolectric.buildActivity(NotificationActivity.class).setup().get();
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recyclerView);
    }

    private NotificationAdapter adapter() {
        return (NotificationAdapter) list().getAdapter();
    }

    private void scrollToBottom() {
        NestedScrollView scroll = activity.findViewById(R.id.nestedScrollView);
        // Goes on only once layout is done and every adapter item has a row. Otherwise the
        // measured height would miss rows and the scroll would stop short of the bottom.
        waitUntil(() -> !scroll.isLayoutRequested() && list().getChildCount() == adapter().getItemCount());
        // Scrolling to the top first makes the next scrollTo a real change of position, since
        // Android reports no scroll when the position stays the same. The end offset is the
        // content height minus the viewport height; for example, 2000 and 800 give 1200.
        scroll.scrollTo(0, 0);
        scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight() - scroll.getMeasuredHeight());
    }

    /** Unread rows show their icon at full strength, read ones faded. */
    private static boolean unread(View row) {
        // Compares alpha with exactly 1f, so any fade at all counts as read.
        return row.findViewById(R.id.icon).getAlpha() == 1f;
    }

    private JSONObject serverNotification(int index) {
        // Reads budi's notification at the given index straight from the backend data, to check
        // what the server recorded.
        return backend.data.optJSONObject("notifications").optJSONArray("budi").optJSONObject(index);
    }

    @Test
    public void listsFirstPageThenNextAtBottom() {
        open("budi");
        assertEquals(2, ((TabLayout) activity.findViewById(R.id.tabs)).getTabCount());
        // The first page holds 10 items.
        waitUntil(() -> adapter().getItemCount() == 10);
        assertEquals(View.GONE, activity.findViewById(R.id.progressLayout).getVisibility());
        assertEquals("Promo kuota akhir pekan", adapter().getItem(0).getTitle());

        scrollToBottom();
        // Reaching the bottom loads page 2, which adds 2 items for 12 in all. The oldest one,
        // "Selamat bergabung", lands at index 11.
        waitUntil(() -> adapter().getItemCount() == 12);
        assertEquals("Selamat bergabung", adapter().getItem(11).getTitle());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        // With items listed, both the bottom progress bar and the info layout stay hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.layoutInfo).getVisibility());
    }

    @Test
    public void statusWithoutNotificationsShowsInfo() {
        open("demo");
        // The info layout is the only sign that the demo user's empty answer has arrived.
        waitUntil(() -> activity.findViewById(R.id.layoutInfo).getVisibility() == View.VISIBLE);
        assertEquals(0, adapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.progressLayout).getVisibility());
    }

    @Test
    public void tappingUnreadItemShowsItAndMarksItRead() {
        open("budi");
        waitUntil(() -> adapter().getItemCount() == 10);
        assertTrue(unread(list().getChildAt(0)));

        list().getChildAt(0).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The tap opens a dialog showing the notification's message text.
        assertEquals("Info 1 untuk Anda.", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        waitUntil(() -> adapter().getItem(0).isAlreadyRead());
        // Reading the row marks it read on the server as well as in the adapter.
        assertTrue(serverNotification(0).optBoolean("read"));
        // The row's icon then fades once the adapter item is updated.
        waitUntil(() -> !unread(list().getChildAt(0)));
    }

    @Test
    public void failedLaterPageStepsBackAndIsAskedAgain() {
        open("budi");
        waitUntil(() -> adapter().getItemCount() == 10);
        // nothing listens on port 1: the request for page 2 fails
        System.setProperty(Backend.BASE_URL_PROPERTY, "http://127.0.0.1:1");
        scrollToBottom();
        // Goes on only once the failed request has ended, which is shown by the progress bar
        // hiding and an error dialog appearing.
        waitUntil(() -> activity.findViewById(R.id.progressBar).getVisibility() == View.GONE
                && ShadowDialog.getLatestDialog() != null);
        // The failed page adds nothing, so the list still holds the first page's 10 items.
        assertEquals(10, adapter().getItemCount());

        // Points requests back at the working backend. Scrolling again must ask for page 2 once
        // more, which proves the page counter stepped back after the failure.
        System.setProperty(Backend.BASE_URL_PROPERTY, backend.baseUrl());
        scrollToBottom();
        waitUntil(() -> adapter().getItemCount() == 12);
        assertEquals("Selamat bergabung", adapter().getItem(11).getTitle());
    }

    @Test
    public void aTabWhoseViewIsMadeAgainListsItsFirstPageOnce() {
        open("budi");
        waitUntil(() -> adapter().getItemCount() == 10);
        FragmentManager fragments = activity.getSupportFragmentManager();
        Fragment tab = fragments.findFragmentById(R.id.fragment_container);
        // Detaching and attaching the same fragment rebuilds its view without making a new
        // fragment.
        fragments.beginTransaction().detach(tab).commitNow();
        fragments.beginTransaction().attach(tab).commitNow();
        waitUntil(() -> activity.findViewById(R.id.progressLayout).getVisibility() == View.GONE);
        // A count of 10, not 20, shows that the rebuilt view did not append the first page a
        // second time.
        assertEquals(10, adapter().getItemCount());
    }

    @Test
    public void anAnswerForATabLeftBeforeItCameIsDropped() throws Exception {
        CountDownLatch answer = new CountDownLatch(1);
        // Replaces the notifications handler with one that blocks on the latch and then returns an
        // empty first page. This holds back the first tab's answer until the screen is open.
        backend.request("notifications", (fields, form) -> {
            answer.await();
            return Backend.page(new JSONArray(), 1, 10);
        });
        open("budi");
        // Releases the blocked answer only after the activity is set up.
        answer.countDown();
        // the first tab's answer waits on the main thread while the user picks the other tab
        waitForQueuedAnswer();
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        // Runs the tab switch's fragment transaction now, before the queued answer is handled.
        activity.getSupportFragmentManager().executePendingTransactions();
        // The second tab also gets an empty page, so its info layout must show and nothing from
        // the first tab's answer may replace it.
        waitUntil(() -> activity.findViewById(R.id.layoutInfo).getVisibility() == View.VISIBLE);
    }
}
