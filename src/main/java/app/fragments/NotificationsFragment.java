/*
 * Lists the notifications of one status, fetched page by page from the "get" endpoint, inside a
 * NestedScrollView with pull-to-refresh. The fields page, totalPages and loading are shared by two
 * scroll listeners, the refresh listener and loadNotifications. A listener sets loading, raises
 * page and calls loadNotifications, and the response callback clears loading again. onError steps
 * page back, so the same page is asked for next time. Tapping an item opens a dialog with its text
 * and, if it is unread, marks it read on the server through markAsRead, which then updates that
 * row in the adapter.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import belanja.kuota.id.R;

import app.decoration.DividerDecoration;

import app.home.NotificationAdapter;

import java.util.Map;
import java.util.Objects;

import dialogs.AlertDialogBuilder;
import dialogs.MessageHelper;

import app.link.AppSession;
import app.link.NotificationItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.ApiClient;

public class NotificationsFragment extends Fragment {

    private AppSession session;
    private ApiClient apiClient;
    private SwipeRefreshLayout swipeRefresh;
    NestedScrollView scrollView;
    ProgressBar progressBar;
    private LinearLayoutManager layoutManager;
    private NotificationAdapter adapter;
    /**
     * page is the last page asked for and starts at 1. totalPages comes from each successful
     * response and stays 0 until the first one, and a 0 blocks both paging listeners.
     */
    int page, totalPages;
    boolean loading;
    /**
     * visibleOffset is how many rows past the last visible one may still be unshown before the
     * bottom-of-scroll listener loads more. resetPaging sets it to 1. itemCount and lastVisible
     * keep the last readings of the layout manager.
     */
    private int visibleOffset, itemCount, lastVisible, status;


    /**
     * The request carries the session's shared parameters plus this fragment's status and the
     * current page, so callers set page and loading first. Parsed items are appended to the
     * adapter, so page 2 follows page 1 in the list. Hiding the first-load spinner and showing the
     * empty-info layout both depend on page being 1.
     */
    void loadNotifications() {
        Map params = session.buildRequestParams();
        params.put("requests[notifications][status]", String.valueOf(status));
        params.put("requests[notifications][page]", String.valueOf(page));

        apiClient.post(session.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                // An answer that comes after the view is gone is dropped.
                if (getView() == null) return;
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
                if (page == 1) {
                    requireView().findViewById(R.id.progressLayout).setVisibility(View.GONE);
                }
                try {
                    JSONObject responseObject = new JSONObject(response);
                    if (responseObject.getBoolean("success")) {
                        // totalPages is overwritten by every successful response, so a change on
                        // the server is picked up on the next page.
                        totalPages = responseObject.getJSONObject("notifications").getInt("pages");
                        JSONArray items = responseObject.getJSONObject("notifications").getJSONArray("results");
                        // If an item further on lacks a key, the items before it stay in the
                        // adapter, and the exception message is shown instead.
                        for (int i = 0; i < items.length(); i++) {
                            JSONObject itemObject = items.getJSONObject(i);
                            NotificationItem item = new NotificationItem();
                            item.setId(itemObject.getInt("id"));
                            item.setTitle(itemObject.getString("title"));
                            item.setMessage(itemObject.getString("message"));
                            item.setLink(itemObject.getString("link"));
                            item.setAlreadyRead(itemObject.getBoolean("is_already_read"));
                            item.setFeedback(itemObject.getBoolean("is_feedback"));
                            item.setForAdmin(itemObject.getBoolean("is_for_admin"));
                            item.setDate(itemObject.getString("date"));
                            adapter.addItem(item);
                        }
                        // An empty first page shows the info layout. An empty later page changes
                        // nothing visible.
                        if (page == 1 && items.length() == 0) {
                            requireView().findViewById(R.id.layoutInfo).setVisibility(View.VISIBLE);
                        }
                    } else {
                        MessageHelper.showMessage(requireView().getContext(), responseObject.getString("message"), false);
                    }
                } catch (JSONException e) {
                    MessageHelper.showMessage(requireView().getContext(), Objects.requireNonNull(e.getMessage()), false);
                }
                // Cleared after every response the view takes, parsed or not, so paging can continue.
                loading = false;
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError(String error) {
                if (getView() == null) return;
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
                if (page == 1) {
                    requireView().findViewById(R.id.progressLayout).setVisibility(View.GONE);
                } else {
                    // A failed later page steps page back, so the next scroll asks for the same
                    // page again. The first page stays at 1 and is tried again by pull-to-refresh.
                    page--;
                }
                MessageHelper.showMessage(requireView().getContext(), error, false);
                loading = false;
                progressBar.setVisibility(View.GONE);
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.info_fragment_notifications, container, false);
    }

    /**
     * Uses its own session and ApiClient. position is the row tapped at click time, and the item
     * at that position in the adapter is flagged and redrawn once the server reports success.
     * Errors, unparsable answers and a false success flag leave the item shown as unread, with no
     * message.
     */
    private void markAsRead(int position, int id) {
        if (getActivity() == null) return;
        AppSession session = AppSession.getInstance(getContext());
        Map params = session.buildRequestParams();
        params.put("id", String.valueOf(id));
        new ApiClient(requireActivity()).post(session.buildApiUrl("notifications-mark-as-read"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                try {
                    JSONObject responseObject = new JSONObject(response);
                    if (responseObject.getBoolean("success")) {
                        NotificationItem item = adapter.getItem(position);
                        item.setAlreadyRead(true);
                        adapter.updateItem(item, position);
                    }
                } catch (JSONException ignored) {
                }
            }

            @Override
            public void onError(String error) {
            }
        });
    }

    /**
     * status is the only argument, and onCreate throws when the arguments are missing.
     */
    public static NotificationsFragment newInstance(int status) {
        Bundle args = new Bundle();
        args.putInt("status", status);
        NotificationsFragment fragment = new NotificationsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Sets loading to true, so both paging listeners stay idle until a response clears it. Every
     * caller follows with loadNotifications.
     */
    private void resetPaging() {
        page = 1;
        totalPages = 0;
        loading = true;
        visibleOffset = 1;
        itemCount = 0;
        lastVisible = 0;
    }

    /**
     * The adapter is created here rather than per view; the layout manager belongs to one list, so
     * it is created with each view. Missing arguments throw.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = AppSession.getInstance(getContext());
        apiClient = new ApiClient(requireActivity());
        adapter = new NotificationAdapter();
        resetPaging();
        Bundle args = getArguments();
        if (args != null) status = args.getInt("status");
        else throw new RuntimeException("status is null");
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        scrollView = view.findViewById(R.id.nestedScrollView);
        swipeRefresh = view.findViewById(R.id.swipeRefreshLayout);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        progressBar = view.findViewById(R.id.progressBar);
        layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerDecoration(view.getContext(), RecyclerView.VERTICAL));
        recyclerView.setAdapter(adapter);
        adapter.setOnItemClickListener((View v, int position) -> {
            NotificationItem item = adapter.getItem(position);
            // The tapped row is on screen, so findViewByPosition finds it. Its icon is copied
            // through the drawable's constant state, so the dialog gets its own instance. Without
            // a constant state, the dialog keeps the icon from its layout.
            ImageView icon = layoutManager.findViewByPosition(position).findViewById(R.id.icon);
            View dialogLayout = View.inflate(getContext(), R.layout.dialog_text, null);
            ImageView iconView = dialogLayout.findViewById(R.id.icon);
            if (icon.getDrawable().getConstantState() != null)
                iconView.setImageDrawable(icon.getDrawable().getConstantState().newDrawable());

            ((TextView) dialogLayout.findViewById(R.id.title)).setText(item.getTitle());
            ((TextView) dialogLayout.findViewById(R.id.subtitle)).setText(item.getDate());
            ((TextView) dialogLayout.findViewById(R.id.message)).setText(item.getMessage());
            AlertDialogBuilder dialog = new AlertDialogBuilder(view.getContext());
            dialog.setView(dialogLayout);
            dialog.setNegativeButton(R.string.close, (dialogInterface, i) -> {
            });
            // "Go to page" hands the item's link to the session's URL handler. "Close" only
            // dismisses the dialog.
            dialog.setPositiveButton(R.string.goto_page, (dialogInterface, i) -> session.handleUrl(item.getLink()));
            dialog.create().show();
            // Only unread items cause a server call. Reading an item again just reopens the
            // dialog.
            if (!item.isAlreadyRead()) {
                markAsRead(position, item.getId());
            }
        });
        // Load the next page when the scroll view reaches its bottom
        scrollView.setOnScrollChangeListener((NestedScrollView.OnScrollChangeListener) (nestedScrollView, scrollX, scrollY, oldScrollX, oldScrollY) -> {
            // The bottom is reached when scrollY equals the content height minus the viewport
            // height. For example, with content 2400 px tall in a 1600 px view, this fires at
            // scrollY 800.
            if (scrollY == nestedScrollView.getChildAt(0).getMeasuredHeight() - nestedScrollView.getMeasuredHeight()) {

                itemCount = layoutManager.getItemCount();
                lastVisible = layoutManager.findLastVisibleItemPosition();

                // The check stops on the last page, while a load runs, or while more rows are
                // unseen. For example, with itemCount 20 and lastVisible 19, 20 > 20 is false and
                // a page loads, but with lastVisible 17, 20 > 18 returns.
                if (page >= totalPages || loading
                        || itemCount > (lastVisible + visibleOffset)) return;

                loading = true;
                progressBar.setVisibility(View.VISIBLE);
                // Posting waits until the now-visible progress bar is laid out, so fullScroll
                // scrolls to include it. page is raised only inside the posted block.
                progressBar.post(() -> {
                    scrollView.fullScroll(View.FOCUS_DOWN);
                    page++;
                    loadNotifications();
                });
            }
        });
        // Load the next page while the list still fits inside the scroll view
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // RecyclerView also calls onScrolled after a layout pass. So while the list is no
                // taller than the scroll view, and the bottom-of-scroll listener can never fire,
                // each new layout asks for another page until the list fills the view or the pages
                // run out.
                if (page < totalPages && !loading && recyclerView.getHeight() <= scrollView.getHeight()) {
                    loading = true;
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.post(() -> {
                        scrollView.fullScroll(View.FOCUS_DOWN);
                        page++;
                        loadNotifications();
                    });
                }
            }
        });
        swipeRefresh.setOnRefreshListener(() -> {
            // A refresh is refused while a page is loading, so two responses never fill one
            // emptied list, and the refresh spinner is stopped right away.
            if (!loading) {
                resetPaging();
                adapter.clearItems();
                view.findViewById(R.id.layoutInfo).setVisibility(View.GONE);
                view.findViewById(R.id.progressLayout).setVisibility(View.VISIBLE);
                loadNotifications();
            } else {
                swipeRefresh.setRefreshing(false);
            }
        });
        // Loads the first page into an emptied list, also when the view is made again for the same
        // fragment. loading stays true from resetPaging until this response arrives.
        resetPaging();
        adapter.clearItems();
        loadNotifications();
    }
}
