package loading;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

/**
 * A dialog with a spinning progress bar and an optional message, made by LoadingDialogBuilder.
 */
public class ProgressDialog extends AlertDialog {
    ProgressDialog(Context context) {
        super(context);
    }

    public static class LoadingDialogBuilder {
        private Context context;
        private String message;
        private boolean cancelable = true;

        public LoadingDialogBuilder(Context context) {
            this.context = context;
        }

        public LoadingDialogBuilder setMessage(String message) {
            this.message = message;
            return this;
        }

        public LoadingDialogBuilder setCancelable(boolean cancelable) {
            this.cancelable = cancelable;
            return this;
        }

        /** Shows the dialog on the given activity; cancelable as in setCancelable. */
        public LoadingDialogBuilder setActivity(Activity activity, boolean cancelable) {
            this.context = activity;
            this.cancelable = cancelable;
            return this;
        }

        public ProgressDialog build() {
            ProgressDialog dialog = new ProgressDialog(context);
            int padding = (int) (24 * context.getResources().getDisplayMetrics().density);
            LinearLayout layout = new LinearLayout(context);
            layout.setGravity(Gravity.CENTER_VERTICAL);
            layout.setPadding(padding, padding, padding, padding);
            layout.addView(new ProgressBar(context));
            if (message != null) {
                TextView text = new TextView(context);
                text.setPadding(padding, 0, 0, 0);
                text.setText(message);
                layout.addView(text);
            }
            dialog.setView(layout);
            dialog.setCancelable(cancelable);
            return dialog;
        }
    }
}
