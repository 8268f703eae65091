/*
 * Shows one page of menu entries in a RecyclerView, either as a vertical list or as a grid, and
 * shows an empty layout with a reset button when the adapter has no items. newInstance packs the
 * models, the list flag and the options into the arguments, onCreate reads them back, and
 * onViewCreated builds the layout manager and then the adapter, but only when models were given. A
 * tap on an entry goes to MenuNavigator, and a tap on reset goes to the listener given through
 * setOnResetListener.
 */
package app.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import belanja.kuota.id.R;

import app.home.MenuAdapter;

import java.util.ArrayList;

import app.link.MenuModel;
import app.link.MenuOptions;

import app.util.MenuNavigator;

public class MenuTabFragment extends Fragment {

    private MenuAdapter adapter;
    private MenuOptions options;
    private ArrayList models;
    private RecyclerView recyclerView;
    private LinearLayout emptyLayout;
    private boolean listView = false;
    private OnResetClickListener resetListener;

    /**
     * The arguments go into a Bundle so that the system can rebuild the fragment from them.
     * MenuOptions must be Serializable for putSerializable to accept it.
     */
    public static MenuTabFragment newInstance(ArrayList models, boolean isListView, MenuOptions options) {

        Bundle args = new Bundle();
        args.putSerializable("models", models);
        args.putBoolean("isListView", isListView);
        args.putSerializable("options", options);

        MenuTabFragment fragment = new MenuTabFragment();
        fragment.setArguments(args);
        return fragment;

    }

    /**
     * The observer reacts only to onChanged, so a full data-set change updates the empty layout,
     * while item-range notifications leave it as it was. The reset click reads resetListener at
     * click time, so a listener set after the view exists is still used.
     */
    private void setupAdapter(ArrayList models) {
        adapter = new MenuAdapter(models, listView, options);
        adapter.setOnItemClickListener((MenuModel model) -> MenuNavigator.navigate(requireActivity(), false, model, false));
        recyclerView.setAdapter(adapter);
        emptyLayout.findViewById(R.id.reset).setOnClickListener(v -> {
            if (resetListener != null) resetListener.onResetClick(v);
        });
        // Show the empty layout whenever the adapter runs out of items
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                super.onChanged();
                if (adapter.getItemCount() == 0) {
                    emptyLayout.setVisibility(View.VISIBLE);
                } else {
                    emptyLayout.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            models = (ArrayList) args.getSerializable("models");
            listView = args.getBoolean("isListView");
            options = (MenuOptions) args.getSerializable("options");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.menu_tab_page_fragment, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Asks for a new measure and layout pass of the page each time it comes back to the front.
        requireView().requestLayout();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        emptyLayout = view.findViewById(R.id.empty);
        recyclerView = view.findViewById(R.id.recyclerView);

        // In grid mode, options has to be set, because its column count is read here.
        recyclerView.setLayoutManager(listView ? new LinearLayoutManager(getContext())
                : new GridLayoutManager(requireContext(), options.getColumnCount()));
        recyclerView.setItemAnimator(new DefaultItemAnimator());

        // With no models in the arguments, the RecyclerView gets no adapter. In that case
        // getAdapter returns null, and setListView only stores the flag.
        if (models != null) {
            setupAdapter(models);
        }
    }

    public MenuAdapter getAdapter() {
        return adapter;
    }

    /**
     * Before the view and adapter exist, only the flag is stored, and onViewCreated applies it
     * later. After that, a new layout manager replaces the old one, with a fixed three-column
     * grid, and the adapter is told the new mode.
     */
    public void setListView(boolean listView) {
        this.listView = listView;
        if (recyclerView != null && adapter != null) {
            recyclerView.setLayoutManager(listView ? new LinearLayoutManager(getContext()) : new GridLayoutManager(requireContext(), 3));
            adapter.setListView(listView);
        }
    }

    /**
     * Returns this so the call can be chained onto newInstance.
     */
    public MenuTabFragment setOnResetListener(OnResetClickListener listener) {
        this.resetListener = listener;
        return this;
    }

    public interface OnResetClickListener {
        void onResetClick(View view);
    }

}
