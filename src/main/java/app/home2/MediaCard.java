/*
 * Builds one home-screen card from a TopMenuInfo and remembers across sessions whether the user
 * asked not to see it again. The constructor inflates the layout and looks up the child views.
 * bind() fills those views, hides the card if its key is marked in preferences, and makes a tap
 * open a dialog with the same title, message and icon plus one button. Dismissal state is a single
 * JSON object saved under the preference key "card_main_content" that maps each card key to a
 * boolean; isDismissed reads it, and setDismissed writes it from the checkbox in that dialog.
 */
package app.home2;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import belanja.kuota.id.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.squareup.picasso.Picasso;

import dialogs.AlertDialogBuilder;

import app.home.HomeBuilder;
import app.link.AppSession;

import org.json.JSONObject;

public class MediaCard {

    /**
     * Supplies the activity used for inflation and dialogs, and the dataManager used for
     * preferences, URL handling and key hashing.
     */
    public final HomeBuilder screen;

    public final TopMenuView.TopMenuInfoBinder.TopMenuInfo content;

    /**
     * Root of the inflated card, which callers add to their own layout; bind() and the dialog
     * checkbox switch it between VISIBLE and GONE.
     */
    public final View view;

    private final MaterialCardView cardView;

    private final ImageView iconView;

    private final TextView titleView;

    private final TextView messageView;

    // ── Construct ──────────────────────────────────────────────────────────

    public MediaCard(HomeBuilder screen, TopMenuView.TopMenuInfoBinder.TopMenuInfo content) {
        this.screen = screen;
        this.content = content;
        // ── Layout inflation ──────────────────────────────────────────────
        this.view = View.inflate(screen.activity, R.layout.main_content_media_card, null);
        // cardView gets the click listener, and iconView, titleView and messageView are filled by
        // bind().
        this.cardView = view.findViewById(R.id.materialCardView);
        this.iconView = view.findViewById(R.id.icon);
        this.titleView = view.findViewById(R.id.title);
        this.messageView = view.findViewById(R.id.message);
    }

    // ── Dismissed state helpers ────────────────────────────────────────────

    public static String resolveTitle(AppSession appSession, TopMenuView.TopMenuInfoBinder.TopMenuInfo theContent){
        String title = null;
        // A non-empty id is used as the key as is; otherwise the key is appSession.md5 of the
        // title followed by the message. Two cards without ids therefore share a flag only when
        // both texts match. For example, id "promo1" gives key "promo1", while an empty id with
        // title "Hi" and message "There" hashes "HiThere".
        if (theContent.id != null && !theContent.id.isEmpty()) title = theContent.id;
        else title = appSession.md5(theContent.title + theContent.message);
        return title;
    }

    /**
     * Returns true if this card's key is stored as "dismissed" in SharedPreferences.
     */
    private boolean isDismissed() {
        // Falls back to "{}" when nothing has been saved yet, so on a first run no key is found
        // and the card counts as not dismissed.
        String json = screen.dataManager.getPrefs().getString("card_main_content", new JSONObject().toString());
        String title = resolveTitle(screen.dataManager, content);
        if (title != null) {
            try {
                JSONObject obj = new JSONObject(json);
                if (obj.has(title)) {
                    // If the saved text does not parse as JSON, or the stored value cannot be read
                    // as a boolean, the exception is swallowed and the method returns false below.
                    return obj.getBoolean(title);
                }
            } catch (Exception ignored) {
            }
        }
        return false;
    }

    /**
     * Persists the dismissed state for this card's key.
     */
    private void setDismissed(boolean dismissed) {
        // Reads the whole map and writes it back with only this key changed, so flags for other
        // cards are kept; if the saved text does not parse, nothing is written.
        String json = screen.dataManager.getPrefs().getString("card_main_content", new JSONObject().toString());
        String title = resolveTitle(screen.dataManager, content);
        if (title != null) {
            try {
                JSONObject obj = new JSONObject(json);
                obj.put(title, dismissed);
                screen.dataManager.getPrefs().edit()
                        .putString("card_main_content", obj.toString())
                        .apply();
            } catch (Exception ignored) {
            }
        }
    }

    // ── bind() ────────────────────────────────────────────────────────────

    public MediaCard bind() {
        // Hide this card entirely if the user previously closed it
        if (isDismissed()) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
        }

        // Load icon via Picasso (hidden if URL blank)
        if (content.icon != null && !content.icon.isEmpty()) {
            // The card itself loads the raw icon URL, while the dialog below loads it through
            // appendUiMode.
            Picasso.get().load(content.icon).into(iconView);
            iconView.setVisibility(View.VISIBLE);
        } else {
            iconView.setVisibility(View.GONE);
        }

        // Populate text fields
        titleView.setText(content.title);
        messageView.setText(content.message);

        // Tap card → popup dialog
        final MediaCard card = this;
        cardView.setOnClickListener(v -> {
            // Each tap inflates a new dialog view, so no state is carried over from an earlier
            // dialog.
            View dial = View.inflate(card.screen.activity, R.layout.popup_text_info_dialog, null);

            // Icon
            if (card.content.icon != null && !card.content.icon.isEmpty()) {
                Picasso.get().load(card.screen.dataManager.appendUiMode(card.content.icon)).into((ImageView) dial.findViewById(R.id.infoIcon));
            }

            // Checkbox — "don't show again"
            MaterialCheckBox checkBox = dial.findViewById(R.id.checkbox);
            // The checkbox is hidden exactly when checkboxHidden is true.
            if(card.content.checkboxHidden) checkBox.setVisibility(View.GONE);
            else checkBox.setVisibility(View.VISIBLE);
            // Checking the box stores true and hides the card at once; unchecking it in the same
            // dialog stores false and shows the card again.
            checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> {
                card.setDismissed(isChecked);
                // If user checks "don't show", hide the card immediately
                card.view.setVisibility(isChecked ? View.GONE : View.VISIBLE);
            });

            var builder = new AlertDialogBuilder(card.screen.activity);
            ((TextView) dial.findViewById(R.id.title)).setText(card.content.title);
            ((TextView) dial.findViewById(R.id.message)).setText(card.content.message);

            MaterialButton button = dial.findViewById(R.id.button);
            button.setText(card.content.button.text);
            builder.setView(dial);
            builder.setCancelable(true);

            var dialog = builder.create();
            // The click handler is attached once the dialog is shown, so it can refer to dialog.
            dialog.setOnShowListener(dialogInterface -> {
                // Button dismisses the dialog and opens its link, if any

                button.setOnClickListener(vv -> {
                    // Closes the dialog first; a null or empty url makes the button act only as a
                    // close.
                    dialog.dismiss();
                    if (card.content.button.url != null && !card.content.button.url.isEmpty()) {
                        card.screen.dataManager.handleUrl(card.content.button.url);
                    }
                });
            });

            // A transparent window background means only the inflated layout is drawn, without the
            // default dialog background.
            if (dialog.getWindow() != null)
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            dialog.show();
        });

        // Returning this lets construction and binding be chained, as in new MediaCard(screen,
        // info).bind().view.
        return this;
    }
}
