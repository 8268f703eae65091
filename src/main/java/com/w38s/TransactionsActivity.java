/*
 * Lists the user's transactions in a fragment that is swapped out whenever a search is run, and
 * fills the bottom navigation from a JSON answer handed to setBottomMenu. On first creation the
 * list is loaded with an empty product filter and asks for the bottom menu. Later searches use the
 * trimmed text of the search field and do not ask for it again. Tapping a transaction opens its
 * details screen with the item's id.
 */
package com.w38s;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;

import app.fragments.TransactionsFragment;
import app.link.SearchModel;
import app.link.TransactionItem;

import belanja.kuota.id.R;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.textfield.TextInputEditText;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The user's transactions, filtered by the product typed in the search field. The bottom
 * navigation comes from the first request of the list.
 */
public class TransactionsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.transactions_activity);
        TextInputEditText search = findViewById(R.id.search);
        // Any editor action counts as a search, whatever its actionId, and returning true consumes
        // it.
        search.setOnEditorActionListener((v, actionId, event) -> {
            showTransactions(String.valueOf(search.getText()).trim(), false);
            return true;
        });
        // After recreation the fragment manager restores the existing fragment, so replacing it
        // again would reload the list for no reason.
        if (savedInstanceState == null) showTransactions("", true);
    }

    private void showTransactions(String product, boolean getBottomMenu) {
        // replace keeps exactly one list in the container, so a new search discards the previous
        // one.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, TransactionsFragment.newInstance("all", new SearchModel(product, "", "", ""), getBottomMenu))
                .commit();
    }

    /** Fills the bottom navigation from the "bottom_menu" answer; a tap opens the item's link. */
    public void setBottomMenu(String response) {
        try {
            JSONArray items = new JSONObject(response).getJSONArray("bottom_menu");
            BottomNavigationView navigation = findViewById(R.id.navigation_bottom);
            // Clearing first keeps a second answer from adding its items after the old ones.
            navigation.getMenu().clear();
            for (int i = 0; i < items.length(); i++) {
                // Both the item id and its order are the array index i, which lets the listener
                // find the matching JSON entry from getItemId.
                navigation.getMenu().add(Menu.NONE, i, i, items.getJSONObject(i).getString("title"));
            }
            navigation.setOnItemSelectedListener(item -> {
                // optString gives an empty string when the entry has no "link".
                app.handleUrl(items.optJSONObject(item.getItemId()).optString("link"));
                return true;
            });
        } catch (JSONException ignored) {
            // a failed answer leaves the navigation as it is
        }
    }

    public void onTransactionClick(View view, TransactionItem item) {
        Intent intent = new Intent(context, TransactionDetailsActivity.class);
        intent.putExtra("id", item.getId());
        startActivity(intent);
    }
}
