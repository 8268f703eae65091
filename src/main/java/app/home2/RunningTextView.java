/*
 * Builds a one-line scrolling text banner: the constructor inflates the running-text layout, and
 * bind() applies optional colors and renders the HTML message. Colors from RunningTextData apply
 * only outside dark mode.
 */
package app.home2;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.widget.TextView;

import app.home.HomeBuilder;
import belanja.kuota.id.R;

import com.google.android.material.card.MaterialCardView;

public class RunningTextView {
    public final View view;
    public final HomeBuilder host;
    public final RunningTextData data;
    private final TextView text;
    private final MaterialCardView card;

    public RunningTextView(HomeBuilder host, RunningTextData data) {
        this.host = host;
        this.data = data;
        view = View.inflate(host.activity, R.layout.main_content_running_text, null);
        card = view.findViewById(R.id.materialCardView);
        text = view.findViewById(R.id.text);
    }

    public RunningTextView bind() {
        // In dark mode the layout's own colors are kept. Otherwise the literal "transparent"
        // clears both the view and card backgrounds, and any other non-empty value is parsed as a
        // color string.
        if (!host.dataManager.isDarkMode()) {
            if (data.backgroundColor != null && !data.backgroundColor.isEmpty()) {
                if (data.backgroundColor.equals("transparent")) {
                    card.setBackgroundColor(Color.TRANSPARENT);
                    card.setCardBackgroundColor(Color.TRANSPARENT);
                } else {
                    card.setCardBackgroundColor(ColorStateList.valueOf(Color.parseColor(data.backgroundColor)));
                }
            }
            if (data.textColor != null && !data.textColor.isEmpty()) {
                text.setTextColor(Color.parseColor(data.textColor));
            }
        }
        // FROM_HTML_MODE_LEGACY exists from API 24, so older devices use the one-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            text.setText(Html.fromHtml(data.html, Html.FROM_HTML_MODE_LEGACY));
        } else {
            //noinspection deprecation
            text.setText(Html.fromHtml(data.html));
        }
        // A TextView's marquee only scrolls while the view is selected, and the single-line
        // setting keeps the whole message on one line to scroll.
        text.setSelected(true);
        text.setSingleLine();
        return this;
    }

    public static class RunningTextData {
        public String html, backgroundColor, textColor;
    }
}
