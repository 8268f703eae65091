/*
 * Handles the server reply to a save request, dismissing the progress dialog first. A success
 * reply shows its message, opens the transaction list and finishes this screen. A failure reply,
 * malformed JSON or a network error is shown in a message dialog instead.
 */
package com.w38s;

import android.content.Intent;
import android.widget.Toast;

import loading.ProgressDialog;

import java.util.Objects;

import dialogs.MessageHelper;

import org.json.JSONException;
import org.json.JSONObject;

import utils.ApiClient;
import app.util.MessageBar;

class SaveResponseHandler implements ApiClient.ApiCallback {
	final TransactionDetailsActivity activity;
	final ProgressDialog progressDialog;
	
	SaveResponseHandler(TransactionDetailsActivity activity, ProgressDialog progressDialog) {
		this.activity = activity;
		this.progressDialog = progressDialog;
	}
	
	@Override
	public void onSuccess(String response) {
		progressDialog.dismiss();
		try {
			JSONObject jo = new JSONObject(response);
			// getBoolean throws JSONException when "success" is missing or not a boolean value,
			// and the catch below then shows the parser's message.
			if (jo.getBoolean("success")) {
				MessageBar.make(activity.context, jo.getString("message"), Toast.LENGTH_LONG, MessageBar.SUCCESS).show();
				activity.startActivity(new Intent(activity.context, TransactionsActivity.class));
				activity.finish();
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
