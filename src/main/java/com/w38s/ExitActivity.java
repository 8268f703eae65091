/*
 * Shuts the app down: it starts itself in a fresh task that replaces the current one, then
 * finishes and removes that task, so no screen of the app remains.
 */
package com.w38s;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Closes the app: exit(Context) clears the task and this screen then finishes itself.
 */
public class ExitActivity extends Activity {
    public static void exit(Context context) {
        Intent intent = new Intent(context, ExitActivity.class);
        // NEW_TASK with CLEAR_TASK empties the task of every earlier screen, and
        // EXCLUDE_FROM_RECENTS keeps it out of the recents list.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finishAndRemoveTask();
    }
}
