/*
 * Robolectric tests of the transactions screen against the in-process server replacement. Each
 * test signs in as budi, builds the screen, then runs the main looper with waitUntil until the
 * adapter holds the expected row count. The helpers read the list, give it a fixed size so it
 * creates row views, and run a product search the way the keyboard's search key does.
 */
package com.w38s;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import belanja.kuota.id.R;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.CountDownLatch;

import server.Backend;

import testutil.AppTest;

public class TransactionsActivityTest extends AppTest {
    private TransactionsActivity activity;

    @Before
    public void open() {
        // Signing in first makes the screen's requests carry budi's token, and login drops the
        // session singleton so this screen creates it anew.
        login("budi");
        activity = Robolectric.buildActivity(TransactionsActivity.class).setup().get();
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.recyclerView);
    }

    private int rows() {
        RecyclerView.Adapter<?> adapter = list().getAdapter();
        // Before the first answer there may be no adapter; counting that as zero rows lets
        // waitUntil keep polling instead of throwing.
        return adapter == null ? 0 : adapter.getItemCount();
    }

    private void layOut() {
        RecyclerView list = list();
        // Measures and lays the list out at a fixed 320 by 400 pixels so it creates child views
        // for the visible rows, which getChildAt and scrollBy below rely on.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 400);
    }

    private void search(String product) {
        EditText search = activity.findViewById(R.id.search);
        search.setText(product);
        // setText alone does not search; the screen reacts to the editor action, so it is sent
        // here with IME_ACTION_SEARCH.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    @Test
    public void listsFirstPageThenNextOnScrollAndOpensDetails() {
        waitUntil(() -> rows() == 10);
        layOut();
        assertEquals(3, ((BottomNavigationView) activity.findViewById(R.id.navigation_bottom)).getMenu().size());
        // newest first: budi has 1001..1012
        assertEquals("081211110012", ((TextView) list().getChildAt(0).findViewById(R.id.phone)).getText().toString());
        list().getChildAt(0).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(TransactionDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1012, next.getIntExtra("id", 0));

        // 5000 pixels is far past the 400-pixel list, so it reaches the end and loads page two: 10
        // plus the remaining 2 of budi's 12 rows.
        list().scrollBy(0, 5000);
        waitUntil(() -> rows() == 12);
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void filtersByProductAndShowsEmptyLayoutWithoutMatch() {
        waitUntil(() -> rows() == 10);
        search("pln");
        waitUntil(() -> rows() == 3 && list().getVisibility() == View.VISIBLE);

        search("pulsa-tidak-ada");
        waitUntil(() -> activity.findViewById(R.id.layoutInfo).getVisibility() == View.VISIBLE);
        assertEquals(0, rows());
        assertTrue(list().getVisibility() != View.VISIBLE);
    }

    @Test
    public void anAnswerThatComesAfterTheScreenIsLeftIsDropped() throws Exception {
        waitUntil(() -> rows() == 10);
        CountDownLatch answer = new CountDownLatch(1);
        // On the server thread, the handler blocks on the latch until the second screen exists;
        // Backend.page of an empty array answers 0 pages and no results.
        backend.request("transactions", (fields, form) -> {
            answer.await();
            return Backend.page(new JSONArray(), 1, 10);
        });
        ActivityController<TransactionsActivity> screen = Robolectric.buildActivity(TransactionsActivity.class).setup();
        answer.countDown();
        // the answer, with the bottom menu asked for, waits on the main thread while the user leaves
        waitForQueuedAnswer();
        // The screen is destroyed while its answer is still queued, then idle runs that answer;
        // the test fails only if running it throws.
        screen.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
