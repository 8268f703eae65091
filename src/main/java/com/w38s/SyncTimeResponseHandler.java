/*
 * Handles the reply to a time sync request, always dismissing the progress dialog first. On
 * success it also closes the calling dialog and records the app's last sync time before showing
 * the server's message. A failure reply, bad JSON or a network error is shown in a message dialog
 * and leaves the calling dialog open.
 */
package com.w38s;

import android.content.DialogInterface;
import android.widget.Toast;

import loading.ProgressDialog;

import java.util.Objects;

import dialogs.MessageHelper;

import org.json.JSONException;
import org.json.JSONObject;

import utils.ApiClient;
import app.util.MessageBar;

class SyncTimeResponseHandler implements ApiClient.ApiCallback {
	final TransactionDetailsActivity activity;
	final ProgressDialog progressDialog;
	final DialogInterface dialogInterface;
	
	SyncTimeResponseHandler(TransactionDetailsActivity activity, ProgressDialog progressDialog, DialogInterface dialogInterface) {
		this.activity = activity;
		this.progressDialog = progressDialog;
		this.dialogInterface = dialogInterface;
	}
	
	@Override
	public void onSuccess(String response) {
		progressDialog.dismiss();
		try {
			JSONObject jo = new JSONObject(response);
			if (jo.getBoolean("success")) {
				dialogInterface.dismiss();
				// The time is stored in whole seconds: integer division drops the remainder, so
				// 5,999 ms becomes 5.
				activity.app.setLastSyncTime(System.currentTimeMillis() / 1_000L);
				MessageBar.make(activity.context, jo.getString("message"), Toast.LENGTH_LONG, MessageBar.SUCCESS).show();
			} else {
				MessageHelper.showMessage(activity.context, jo.getString("message"), false);
			}
		} catch (JSONException e) {
			String message = e.getMessage();
			Objects.requireNonNull(message);
			MessageHelper.showMessage(activity.context, message, false);
		}
	}
	
	@Override
	public void onError(String message) {
		progressDialog.dismiss();
		MessageHelper.showMessage(activity.context, message, false);
	}
}
