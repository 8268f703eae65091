/*
 * Shows the privacy policy, whose HTML text comes from a string resource, in a dialog built in the
 * constructor. setListener must be called before the buttons are used, since accept and cancel
 * call the listener directly. With cancelable false, back and outside touches do nothing. With it
 * true, they close the dialog without calling either listener method.
 */
package dialogs;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.text.HtmlCompat;

import belanja.kuota.id.R;

/**
 * Shows the privacy policy with accept and cancel buttons.
 */
public class PrivacyPolicyDialog {
    public interface PrivacyPolicyListener {
        void onCancel();

        void onAccept();
    }

    private final AlertDialog dialog;
    private PrivacyPolicyListener listener;

    public PrivacyPolicyDialog(Activity activity, boolean cancelable) {
        View contentView = View.inflate(activity, R.layout.dialog_terms, null);
        // The text is local, so the layout's loading indicator is hidden.
        contentView.findViewById(R.id.progressLayout).setVisibility(View.GONE);
        ((TextView) contentView.findViewById(R.id.termsText)).setText(
                HtmlCompat.fromHtml(activity.getString(R.string.privacy_policy_content), HtmlCompat.FROM_HTML_MODE_LEGACY));
        dialog = new AlertDialogBuilder(activity)
                .setTitle(R.string.privacy_policy_title)
                .setView(contentView)
                .setCancelable(cancelable)
                .setPositiveButton(R.string.terms_accept, (d, which) -> listener.onAccept())
                .setNegativeButton(R.string.cancel, (d, which) -> listener.onCancel())
                .create();
    }

    /**
     * Returns this so setup chains straight into show().
     */
    public PrivacyPolicyDialog setListener(PrivacyPolicyListener listener) {
        this.listener = listener;
        return this;
    }

    public void show() {
        dialog.show();
    }
}
