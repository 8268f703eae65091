package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import app.home.NotificationAdapter;

import belanja.kuota.id.R;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import server.Backend;
import testutil.AppTest;

public class NotificationActivityTest extends AppTest {
    private NotificationActivity activity;

    private void open(String username) {
        login(username, "tok-" + username);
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
        scroll.scrollTo(0, 0);
        scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight() - scroll.getMeasuredHeight());
    }

    private JSONObject serverNotification(int index) {
        return backend.data.optJSONObject("notifications").optJSONArray("budi").optJSONObject(index);
    }

    @Test
    public void listsFirstPageThenNextAtBottom() {
        open("budi");
        assertEquals(2, ((TabLayout) activity.findViewById(R.id.tabs)).getTabCount());
        waitUntil(() -> adapter().getItemCount() == 10);
        assertEquals(View.GONE, activity.findViewById(R.id.progressLayout).getVisibility());
        assertEquals("Promo kuota akhir pekan", adapter().getItem(0).getTitle());

        scrollToBottom();
        waitUntil(() -> adapter().getItemCount() == 12);
        assertEquals("Selamat bergabung", adapter().getItem(11).getTitle());
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.layoutInfo).getVisibility());
    }

    @Test
    public void statusWithoutNotificationsShowsInfo() {
        open("demo");
        waitUntil(() -> activity.findViewById(R.id.layoutInfo).getVisibility() == View.VISIBLE);
        assertEquals(0, adapter().getItemCount());
        assertEquals(View.GONE, activity.findViewById(R.id.progressLayout).getVisibility());
    }

    @Test
    public void tappingUnreadItemShowsItAndMarksItRead() {
        open("budi");
        waitUntil(() -> adapter().getItemCount() == 10);
        TextView title = list().getChildAt(0).findViewById(R.id.title);
        assertEquals(Typeface.BOLD, title.getTypeface().getStyle());

        list().getChildAt(0).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Info 1 untuk Anda.", ((TextView) dialog.findViewById(R.id.message)).getText().toString());
        waitUntil(() -> adapter().getItem(0).isAlreadyRead());
        assertTrue(serverNotification(0).optBoolean("read"));
        waitUntil(() -> ((TextView) list().getChildAt(0).findViewById(R.id.title)).getTypeface().getStyle() == Typeface.NORMAL);
    }

    @Test
    public void failedLaterPageStepsBackAndIsAskedAgain() throws Exception {
        open("budi");
        waitUntil(() -> adapter().getItemCount() == 10);
        backend.stop();
        scrollToBottom();
        waitUntil(() -> activity.findViewById(R.id.progressBar).getVisibility() == View.GONE
                && ShadowDialog.getLatestDialog() != null);
        assertEquals(10, adapter().getItemCount());

        backend = Backend.start();
        scrollToBottom();
        waitUntil(() -> adapter().getItemCount() == 12);
        assertFalse(serverNotification(11).optBoolean("read"));
    }
}
