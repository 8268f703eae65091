package com.w38s;

import android.os.Bundle;
import android.view.View;

import app.fragments.MenuTabFragment;
import app.link.MenuModel;
import app.link.MenuOptions;

import belanja.kuota.id.R;

import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.tabs.TabLayout;

import dialogs.MessageHelper;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.ApiClient;

/**
 * A menu page of tabs (extra "id"). The server's "menu_tab_page" answer names the page and its
 * tabs; each tab's items show in a MenuTabFragment, as a list or as a grid. An empty tab's reset
 * asks for the page again.
 */
public class MenuTabPageActivity extends BaseActivity {
    private JSONArray tabItems;
    private TabLayout tabs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.menu_tab_page_activity);
        tabs = findViewById(R.id.tabs);
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                showTab(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        load();
    }

    /**
     * Asks the server for the page and shows its tabs, again on the tab that was selected when an
     * empty tab's reset asks for it anew.
     */
    private void load() {
        findViewById(R.id.progressBar).setVisibility(View.VISIBLE);
        Map<String, String> params = app.buildRequestParams();
        params.put("requests[menu_tab_page][id]", getIntent().getStringExtra("id"));
        new ApiClient(this).post(app.buildApiUrl("get"), params, new ApiClient.ApiCallback() {
            @Override
            public void onSuccess(String response) {
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                try {
                    JSONObject json = new JSONObject(response);
                    if (!json.getBoolean("success")) {
                        MessageHelper.showMessage(context, json.getString("message"), false);
                        return;
                    }
                    JSONObject page = json.getJSONObject("menu_tab_page");
                    ((MaterialToolbar) findViewById(R.id.toolbar)).setTitle(page.getString("title"));
                    tabItems = page.getJSONArray("tabs");
                    int selected = Math.min(Math.max(tabs.getSelectedTabPosition(), 0), tabItems.length() - 1);
                    tabs.removeAllTabs();
                    for (int i = 0; i < tabItems.length(); i++) {
                        tabs.addTab(tabs.newTab().setText(tabItems.getJSONObject(i).getString("title")), i == selected);
                    }
                } catch (JSONException e) {
                    MessageHelper.showMessage(context, e.getMessage(), false);
                }
            }

            @Override
            public void onError(String message) {
                findViewById(R.id.progressBar).setVisibility(View.GONE);
                MessageHelper.showMessage(context, message, false);
            }
        });
    }

    /**
     * Shows one tab: {"title", "list_view", "column_count", "items": [{"title", "icon", "link"}]}.
     * The fragment is committed now so its adapter exists, and the adapter's first change notice
     * lets the fragment show its empty layout for a tab without items.
     */
    private void showTab(int position) {
        try {
            JSONObject tab = tabItems.getJSONObject(position);
            ArrayList<MenuModel> models = new ArrayList<>();
            JSONArray items = tab.getJSONArray("items");
            for (int i = 0; i < items.length(); i++) {
                models.add(MenuModel.fromJson(items.getJSONObject(i)));
            }
            MenuTabFragment fragment = MenuTabFragment.newInstance(models, tab.optBoolean("list_view"),
                    new MenuOptions(tab.optInt("column_count", 3))).setOnResetListener(v -> load());
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commitNow();
            fragment.getAdapter().notifyDataSetChanged();
        } catch (JSONException e) {
            MessageHelper.showMessage(context, e.getMessage(), false);
        }
    }
}
