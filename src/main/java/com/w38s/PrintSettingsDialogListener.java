/*
 * Sets up the print settings dialog once it is shown: it caps the dropdown height for long lists,
 * hooks up the neutral button, and makes the positive button save the payment and print
 * preferences and then print. The print button is stored on the activity so connection callbacks
 * can enable it later. It starts disabled while no printer socket is connected.
 */
package com.w38s;

import android.content.DialogInterface;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputEditText;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;

class PrintSettingsDialogListener implements DialogInterface.OnShowListener {
	final TransactionDetailsActivity activity;
	final ArrayList items;
	final AutoCompleteTextView dropDownView;
	final View anchorView;
	final AlertDialog dialog;
	final ArrayList extras;
	final TextInputEditText amountInput;
	final MaterialCheckBox printCheckBox;
	final AutoCompleteTextView sizeInput;
	final TextInputEditText headerInput;
	final TextInputEditText footerInput;
	
	PrintSettingsDialogListener(TransactionDetailsActivity activity, ArrayList items, AutoCompleteTextView dropDownView, View anchorView, AlertDialog dialog, ArrayList extras, TextInputEditText amountInput, MaterialCheckBox printCheckBox, AutoCompleteTextView sizeInput, TextInputEditText headerInput, TextInputEditText footerInput) {
		this.activity = activity;
		this.items = items;
		this.dropDownView = dropDownView;
		this.anchorView = anchorView;
		this.dialog = dialog;
		this.extras = extras;
		this.amountInput = amountInput;
		this.printCheckBox = printCheckBox;
		this.sizeInput = sizeInput;
		this.headerInput = headerInput;
		this.footerInput = footerInput;
	}
	
	@Override
	public void onShow(DialogInterface dialogInterface) {
		// With more than three items, the dropdown height is capped at half the anchor's height;
		// for example, an anchor of 301 px gives 150.5, which the int cast truncates to 150.
		if (items.size() > 3)
			dropDownView.setDropDownHeight(
					(int) new BigDecimal(String.valueOf((float) anchorView.getHeight() / 2.0))
							.setScale(2, RoundingMode.HALF_UP)
							.doubleValue());
		// AlertDialog buttons exist only after the dialog is shown, which is why these listeners
		// are attached in onShow.
		final Button button = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
		button.setOnClickListener(new ButtonClickListener(this, button));
		activity.printButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
		if (activity.printerSocket == null)
			activity.printButton.setEnabled(false);
		activity.printButton.setOnClickListener(view -> {
			// The dialog closes first, and the saving and printing below still run whether or not
			// the amount is valid.
			dialog.dismiss();
			if (amountInput.getText() != null && amountInput.getText().toString().replaceAll("\\D", "").matches("\\d{1,18}")) {
				// Non-digits are stripped first, so "Rp 10.000" parses as 10000. Text with no
				// digits, or more than a long holds, leaves the payment as it is.
				long payment = Long.parseLong(amountInput.getText().toString().replaceAll("\\D", ""));
				// updatePayment receives the previous paid amount, so it must run before
				// setPaidAmount overwrites that amount on the next line.
				if (printCheckBox.isChecked())
					activity.updatePayment(payment, activity.transaction.getPaidAmount(), "lunas", "print");
				activity.transaction.setPaidAmount(payment);
				if (activity.paymentView != null)
					activity.paymentView.setAmount(activity.app.formatCurrency(activity.transaction.getPaidAmount()));
			}
			// The print size is saved on every click, even when the field is empty.
			String size = sizeInput.getText().toString();
			activity.app.getPrefs().edit().putString("print_size", size).apply();
			// An empty header field leaves any stored header as it is; longer text is cut to its
			// first 180 characters.
			if (headerInput.getText() != null && !headerInput.getText().toString().isEmpty()) {
				String header = headerInput.getText().length() > 180 ? headerInput.getText().toString().substring(0, 180) : headerInput.getText().toString();
				if (!header.isEmpty()) {
					activity.app.getPrefs().edit().putString("print_header", header).apply();
				} else {
					activity.app.getPrefs().edit().remove("print_header").apply();
				}
			}
			// The footer follows the same rule as the header, but with a limit of 360 characters.
			if (footerInput.getText() != null && !footerInput.getText().toString().isEmpty()) {
				String footer = footerInput.getText().length() > 360 ? footerInput.getText().toString().substring(0, 360) : footerInput.getText().toString();
				if (!footer.isEmpty()) {
					activity.app.getPrefs().edit().putString("print_footer", footer).apply();
				} else {
					activity.app.getPrefs().edit().remove("print_footer").apply();
				}
			}
			// The prefs are written with apply(), which updates the in-memory values at once, so
			// printReceipt sees the new values if it reads them.
			activity.printReceipt();
		});
	}
}
