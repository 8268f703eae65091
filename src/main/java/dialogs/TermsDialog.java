/*
 * Builds one terms-of-service dialog in the constructor, with the HTML terms string as its text.
 * The listener set afterwards receives the accept or cancel tap, and show() displays that same
 * dialog each time.
 */
package dialogs;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.text.HtmlCompat;

import belanja.kuota.id.R;

/**
 * Shows the terms of service with accept and cancel buttons. The content view holds a loading row
 * (R.id.progressLayout) that the opening screen hides once the server has answered.
 */
public class TermsDialog {
    public interface TosListener {
        void onCancel();

        void onAccept();
    }

    private final View contentView;
    private final AlertDialog dialog;
    private TosListener listener;

    /**
     * With cancelable false, back and outside taps cannot close the dialog. A cancel made that way
     * calls neither listener method.
     */
    public TermsDialog(Activity activity, boolean cancelable) {
        contentView = View.inflate(activity, R.layout.dialog_terms, null);
        ((TextView) contentView.findViewById(R.id.termsText)).setText(
                HtmlCompat.fromHtml(activity.getString(R.string.terms_content), HtmlCompat.FROM_HTML_MODE_LEGACY));
        dialog = new AlertDialogBuilder(activity)
                .setTitle(R.string.terms_title)
                .setView(contentView)
                .setCancelable(cancelable)
                .setPositiveButton(R.string.terms_accept, (d, which) -> listener.onAccept())
                .setNegativeButton(R.string.cancel, (d, which) -> listener.onCancel())
                .create();
    }

    /**
     * The buttons read the listener field only when tapped, so it must be set before the user taps
     * either one.
     */
    public TermsDialog setListener(TosListener listener) {
        this.listener = listener;
        return this;
    }

    public View getContentView() {
        return contentView;
    }

    public void show() {
        dialog.show();
    }
}
