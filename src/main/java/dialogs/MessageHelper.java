package dialogs;

import android.content.Context;

import belanja.kuota.id.R;

/**
 * Shows a server or error message in a dialog with one close button.
 */
public class MessageHelper {
    public static void showMessage(Context context, String message, boolean success) {
        new AlertDialogBuilder(context)
                .setTitle(success ? R.string.message_success : R.string.message_failed)
                .setMessage(message)
                .setPositiveButton(R.string.close, null)
                .show();
    }
}
