/*
 * Shows notifications in tabs, one per entry of STATUSES, titled by the entry at the same index of
 * TITLES. Selecting a tab puts a NotificationsFragment for that status into the container. The two
 * arrays are read by the same index, so they must keep the same length and order.
 */
package com.w38s;

import android.os.Bundle;

import app.fragments.NotificationsFragment;

import belanja.kuota.id.R;

import com.google.android.material.tabs.TabLayout;

/**
 * The user's notifications, one tab per status the server files them under.
 */
public class NotificationActivity extends BaseActivity {
    /** Statuses of the server's notifications: 1 general information, 2 transactions. */
    private static final int[] STATUSES = {1, 2};
    private static final int[] TITLES = {R.string.notification_status_info, R.string.notification_status_transaction};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.notification_activity);
        TabLayout tabs = findViewById(R.id.tabs);
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Replacing rather than adding keeps a single fragment in the container at a time.
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.fragment_container, NotificationsFragment.newInstance(STATUSES[tab.getPosition()]))
                        .commit();
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // The listener is set before the tabs are added, so when TabLayout selects the first tab
        // added, status 1 is loaded at once.
        for (int title : TITLES) {
            tabs.addTab(tabs.newTab().setText(title));
        }
    }
}
