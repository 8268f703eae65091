/*
 * Shows a paged list of transactions for one status and a set of search filters, loaded from the
 * "get" endpoint. A shimmer placeholder covers the first page, and the activity's progress bar
 * covers later pages. loadTransactions adds to the requestParams map built in onViewCreated, and
 * the scroll listener, pull-to-refresh and the refresh button all drive it through the shared
 * page, totalPages and loading fields. reload starts over with a fresh adapter. The host has to be
 * a TransactionsActivity: item clicks go to its onTransactionClick, and in bottom-menu mode the
 * raw response is passed to its setBottomMenu.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import belanja.kuota.id.R;

import com.facebook.shimmer.ShimmerFrameLayout;
import com.w38s.TransactionsActivity;

import app.decoration.DividerDecoration;

import app.home.TransactionAdapter;

import java.util.Map;
import java.util.Objects;

import dialogs.MessageHelper;

import app.link.TransactionItem;
import app.link.SearchModel;
import app.link.AppSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.ApiClient;

public class TransactionsFragment extends Fragment {

    private final int viewType = 1;
    private boolean bottomMenuMode = false;

    private String status;
    private SearchModel searchModel;
    private SwipeRefreshLayout swipeRefresh;
    private TransactionAdapter adapter;
    private TransactionAdapter.OnTransactionClickListener itemClickListener;
    private RecyclerView recyclerView;
    private ShimmerFrameLayout shimmerLayout;
    private LinearLayout emptyLayout;
    private AppSession session;
    /**
     * itemCount and lastVisible keep the layout manager's readings from the last scroll event.
     */
    private int page, totalPages, itemCount, lastVisible;
    private boolean loading;
    /**
     * Built once per view and reused for every page. A filter key, once put, stays in the map
     * until the view is created again.
     */
    private Map requestParams;

    /**
     * status is stored with putSerializable and read back with getString, which works because a
     * String was stored.
     */
    public static TransactionsFragment newInstance(String status, SearchModel searchModel, boolean getBottomMenu) {
        Bundle args = new Bundle();
        args.putSerializable("status", status);
        args.putSerializable("searchModel", searchModel);
        args.putBoolean("getBottomMenu", getBottomMenu);

        TransactionsFragment fragment = new TransactionsFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Runs only after onViewCreated, since it uses the shimmer, list, empty layout and
     * requestParams set there. For the first page, it hides the list and empty layout behind the
     * shimmer. Empty filter strings are left out of the request, and the status "all" sends no
     * status key, so the server applies no status filter.
     */
    private void loadTransactions() {
        if (getActivity() == null) return;
        if (page == 1) {
            if (!shimmerLayout.isShimmerStarted()) shimmerLayout.startShimmer();
            recyclerView.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.GONE);
            shimmerLayout.setVisibility(View.VISIBLE);
        }
        if (!searchModel.getProduct().isEmpty()) {
            requestParams.put("requests[transactions][produk]", searchModel.getProduct());
        }
        if (!searchModel.getSid().isEmpty()) {
            requestParams.put("requests[transactions][sid]", searchModel.getSid());
        }
        if (!searchModel.getFromDate().isEmpty()) {
            requestParams.put("requests[transactions][dari_tanggal]", searchModel.getFromDate());
        }
        if (!searchModel.getToDate().isEmpty()) {
            requestParams.put("requests[transactions][ke_tanggal]", searchModel.getToDate());
        }
        if (!status.equals("all")) {
            requestParams.put("requests[transactions][status]", status);
        }
        // The page number is put on every call and replaces the previous value in the reused map.
        requestParams.put("requests[transactions][page]", String.valueOf(page));
        if (bottomMenuMode) {
            // In bottom-menu mode, the request also carries a "bottom_menu" entry, and the whole
            // response then goes to the activity.
            requestParams.put("requests[1]", "bottom_menu");
        }
        new ApiClient(requireActivity()).post(session.buildApiUrl("get"), requestParams, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                // The host activity has to be a TransactionsActivity, or this cast throws. Once the
                // fragment has left it, the menu is not handed on.
                if (bottomMenuMode && getActivity() != null) {
                    ((TransactionsActivity) requireActivity()).setBottomMenu(response);
                }
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
                // loading is cleared before the activity check, so a response that arrives after
                // the fragment has left its activity still unblocks paging.
                loading = false;
                if (getActivity() == null) return;
                shimmerLayout.stopShimmer();
                shimmerLayout.setVisibility(View.GONE);
                try {
                    JSONObject responseObject = new JSONObject(response);
                    if (responseObject.getBoolean("success")) {
                        JSONObject transactionsObject = responseObject.getJSONObject("transactions");
                        totalPages = transactionsObject.getInt("pages");
                        JSONArray transactionItems = transactionsObject.getJSONArray("results");
                        // Rows are appended to the adapter. The list is switched to visible only
                        // for page 1, since later pages arrive in a list that is already shown.
                        if (transactionItems.length() > 0) {
                            for (int i = 0; i < transactionItems.length(); i++) {
                                adapter.addItem(TransactionItem.fromJson(getContext(), transactionItems.getJSONObject(i)));
                            }
                            if (page == 1) {
                                emptyLayout.setVisibility(View.GONE);
                                recyclerView.setVisibility(View.VISIBLE);
                            }
                        } else {
                            if (page == 1) {
                                recyclerView.setVisibility(View.GONE);
                                emptyLayout.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        // A failed first page shows the empty layout. A failed later page keeps
                        // the rows already loaded and only shows the message.
                        if (page == 1 && getContext() != null) {
                            recyclerView.setVisibility(View.GONE);
                            emptyLayout.setVisibility(View.VISIBLE);
                        }
                        if (getContext() != null)
                            MessageHelper.showMessage(getContext(), responseObject.getString("message"), true);
                    }
                } catch (JSONException e) {
                    if (page == 1 && getContext() != null) {
                        recyclerView.setVisibility(View.GONE);
                        emptyLayout.setVisibility(View.VISIBLE);
                    }
                    if (getContext() != null)
                        MessageHelper.showMessage(getContext(), Objects.requireNonNull(e.getMessage()), false);
                }
                // For later pages, the scroll listener slid the bottom navigation down and showed
                // the progress bar. Both are undone here, whatever the outcome.
                if (page > 1) {
                    requireActivity().findViewById(R.id.navigation_bottom).animate().translationY(0).alpha(1f).setListener(null);
                    requireActivity().findViewById(R.id.progressBar).setVisibility(View.GONE);
                }
            }

            @Override
            public void onError(String error) {
                if (swipeRefresh.isRefreshing()) {
                    swipeRefresh.setRefreshing(false);
                }
                loading = false;
                if (getActivity() == null) return;
                // Only a failed first page replaces the shimmer with the empty layout.
                if (page == 1) {
                    if (getContext() != null) {
                        shimmerLayout.stopShimmer();
                        shimmerLayout.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.GONE);
                        emptyLayout.setVisibility(View.VISIBLE);
                    }
                }
                if (getContext() != null) MessageHelper.showMessage(getContext(), error, false);
                if (page > 1) {
                    requireActivity().findViewById(R.id.navigation_bottom).animate().translationY(0).alpha(1f).setListener(null);
                    requireActivity().findViewById(R.id.progressBar).setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Drops the old rows by creating a new adapter rather than clearing the old one, then sends
     * the first page request. The new adapter is already in the field when the request starts, so
     * the response adds its rows there. The empty layout and list stay hidden until the response
     * decides which one to show.
     */
    private void reload() {
        page = 1;
        loading = false;
        totalPages = 0;
        itemCount = 0;
        lastVisible = 0;
        emptyLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        shimmerLayout.startShimmer();
        adapter = new TransactionAdapter(session.shouldShowProductImage());
        adapter.setItemClickListener(itemClickListener);
        loadTransactions();
        recyclerView.setAdapter(null);
        recyclerView.setAdapter(adapter);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Same starting values as reload. onViewCreated sends the first request with page 1.
        page = 1;
        loading = false;
        totalPages = 0;
        itemCount = 0;
        lastVisible = 0;
        session = AppSession.getInstance(getContext());
        Bundle args = getArguments();
        if (args == null) throw new RuntimeException("Arguments cannot be null");
        status = args.getString("status");
        searchModel = (SearchModel) args.getSerializable("searchModel");
        bottomMenuMode = args.getBoolean("getBottomMenu");
        // Made once per fragment and handed to every new adapter. The cast throws if the host is
        // not a TransactionsActivity.
        itemClickListener = (view, position, item) -> {
            ((TransactionsActivity) requireActivity()).onTransactionClick(view, item);
        };

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.transactions_fragment, container, false);
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        swipeRefresh = view.findViewById(R.id.swipeRefreshLayout);
        // Built again for each view, so filters and page numbers from an earlier view do not carry
        // over.
        requestParams = session.buildRequestParams();
        shimmerLayout = view.findViewById(R.id.shimmer);
        recyclerView = view.findViewById(R.id.recyclerView);
        emptyLayout = view.findViewById(R.id.layoutInfo);

        adapter = new TransactionAdapter(session.shouldShowProductImage());
        adapter.setItemClickListener(itemClickListener);
        // The adapter is assigned before the first request, so the response has an adapter to add
        // rows to.
        loadTransactions();

        final LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.addItemDecoration(new DividerDecoration(view.getContext(), RecyclerView.VERTICAL));
        recyclerView.setAdapter(adapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                if (getActivity() == null) return;

                itemCount = layoutManager.getItemCount();
                lastVisible = layoutManager.findLastVisibleItemPosition();

                // Load the next page once the end of the list comes into view
                if (swipeRefresh.isRefreshing() || page >= totalPages || loading
                        || itemCount > (lastVisible + 1)) return;

                loading = true;
                page++;
                requireActivity().findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
                View nav = requireActivity().findViewById(R.id.navigation_bottom);
                // Slides the bottom navigation down by its own height while the page loads. The
                // response callback moves it back to 0.
                nav.animate()
                        .translationY(nav.getHeight())
                        .alpha(1f)
                        .setListener(null);
                loadTransactions();
            }
        });
        // Both refresh routes go through reload. The button turns the spinner on first, so the
        // response callback can turn it off as it does for a pull.
        swipeRefresh.setOnRefreshListener(this::reload);
        view.findViewById(R.id.buttonRefresh).setOnClickListener(v -> {
            swipeRefresh.setRefreshing(true);
            reload();
        });
    }

}
