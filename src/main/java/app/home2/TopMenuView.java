/*
 * Builds a configurable top-menu card for the home screen from TopMenuData, which the nested parse
 * methods fill from JSON. bind() styles the card and divider, then hands separate groups of views
 * to three nested binders. The header binder sets an icon, two titles and a button; the list
 * binder fills a grid of menu products; the info binder shows a scrolling notice whose tap opens a
 * dialog. Text colors from the data are skipped in dark mode, but the card and divider colors are
 * not. The constructor finds every view that bind() passes to the binders.
 */
package app.home2;

import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import dialogs.AlertDialogBuilder;
import app.home.HomeBuilder;
import app.home.HomeGridAdapter;
import app.link.Product;
import app.util.MenuNavigator;
import belanja.kuota.id.R;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TopMenuView {
    private final LinearLayout container;
    private final ImageView icon;
    private final TextView title1;
    private final TextView title2;
    private final MaterialButton button;
    private final MaterialCardView card;
    private final View divider;
    private final LinearLayout infoLayout;
    private final RecyclerView menuList;
    private final ImageView infoIcon;
    private final TextView infoText;
    public final HomeBuilder host;
    public final View view;
    public final TopMenuData data;

    public TopMenuView(HomeBuilder host, TopMenuData data) {
        this.host = host;
        this.data = data;
        view = View.inflate(host.activity, R.layout.main_content_custom_top_menu_v1, null);
        container = view.findViewById(R.id.layout);
        icon = view.findViewById(R.id.icon);
        title1 = view.findViewById(R.id.topMenuText1);
        title2 = view.findViewById(R.id.topMenuText2);
        button = view.findViewById(R.id.topMenuButton);
        card = view.findViewById(R.id.cardView);
        divider = view.findViewById(R.id.topMenuInfoDivider);
        menuList = view.findViewById(R.id.topMenuMenu);
        infoLayout = view.findViewById(R.id.topMenuInfoLayout);
        infoIcon = view.findViewById(R.id.topMenuInfoIcon);
        infoText = view.findViewById(R.id.topMenuInfo);
    }

    public TopMenuView bind() {
        // clearBackground removes the outer layout's background, so only the card shows behind the
        // content.
        if (data.clearBackground) container.setBackground(null);
        // The card and divider colors apply in both light and dark mode. "transparent" is handled
        // as a literal, and other non-empty values go through Color.parseColor.
        if (data.backgroundColor != null && !data.backgroundColor.isEmpty()) {
            if (data.backgroundColor.equals("transparent")) {
                card.setBackgroundColor(Color.TRANSPARENT);
                card.setCardBackgroundColor(Color.TRANSPARENT);
            } else {
                card.setCardBackgroundColor(ColorStateList.valueOf(Color.parseColor(data.backgroundColor)));
            }
        }
        if (data.dividerColor != null && !data.dividerColor.isEmpty()) {
            if (data.dividerColor.equals("transparent")) {
                divider.setBackgroundColor(Color.TRANSPARENT);
            } else {
                divider.setBackgroundColor(Color.parseColor(data.dividerColor));
            }
        }
        // Header, list and info each receive only their own views and data, so each binder works
        // on its own part.
        new TopMenuHeaderBinder(host, data.header).bindViews(icon, title1, title2, button);
        // Menu List
        new TopMenuListBinder(host, menuList, data.listData).bind();
        // Info
        if (data.infoData != null && !data.infoData.title.isEmpty() && !data.infoData.message.isEmpty()) {
            divider.setVisibility(View.VISIBLE);
            infoLayout.setVisibility(View.VISIBLE);
            new TopMenuInfoBinder(host, data.infoData, infoLayout, infoIcon, infoText).bind();
        } else {
            divider.setVisibility(View.GONE);
            infoLayout.setVisibility(View.GONE);
        }
        return this;
    }

    public static class TopMenuData {
        public TopMenuHeaderBinder.TopMenuHeader header = new TopMenuHeaderBinder.TopMenuHeader();
        public TopMenuListBinder.TopMenuListData listData = new TopMenuListBinder.TopMenuListData();
        public TopMenuInfoBinder.TopMenuInfo infoData = new TopMenuInfoBinder.TopMenuInfo();
        public String dividerColor;
        public String backgroundColor;
        public boolean clearBackground;
    }

    /**
     * Fills the header views from a TopMenuHeader. It holds no views; they are passed to
     * bindViews.
     */
    public static class TopMenuHeaderBinder {
        private final HomeBuilder host;
        private final TopMenuHeader header;

        public TopMenuHeaderBinder(HomeBuilder host, TopMenuHeader header) {
            this.host = host;
            this.header = header;
        }

        /**
         * Each element is made visible when its content is present and GONE otherwise. The icon
         * check calls isEmpty directly, so header.icon must be non-null, which parse provides
         * through getString.
         */
        public void bindViews(ImageView icon, TextView title1, TextView title2, MaterialButton button) {
            // Icon
            if (!header.icon.isEmpty()) {
                icon.setVisibility(View.VISIBLE);
                // The icon URL goes through dataManager.appendUiMode before Picasso loads it into
                // the view.
                Picasso.get().load(host.dataManager
                        .appendUiMode(header.icon)).into(icon);
            } else {
                icon.setVisibility(View.GONE);
            }
            // Title 1
            if (header.title1 != null && !header.title1.isEmpty()) {
                title1.setText(header.title1);
                title1.setVisibility(View.VISIBLE);
                // Custom title colors are applied only in light mode; color1 belongs to the first
                // title and color2 to the second.
                if (!host.dataManager.isDarkMode()) {
                    if (header.color1 != null && !header.color1.isEmpty()) {
                        title1.setTextColor(Color.parseColor(header.color1));
                    }
                }
            } else {
                title1.setVisibility(View.GONE);
            }
            // Title 2
            if (header.title2 != null && !header.title2.isEmpty()) {
                title2.setText(header.title2);
                title2.setVisibility(View.VISIBLE);
                if (!host.dataManager.isDarkMode()) {
                    if (header.color2 != null && !header.color2.isEmpty()) {
                        title2.setTextColor(Color.parseColor(header.color2));
                    }
                }
            } else {
                title2.setVisibility(View.GONE);
            }
            // Button
            if (header.button != null && header.button.text != null && !header.button.text.isEmpty()) {
                button.setText(header.button.text);
                button.setVisibility(View.VISIBLE);
                // Null colors mean the button had no colors object. An empty string for one color
                // means that key was missing, and that color is left as the layout sets it.
                if (!host.dataManager.isDarkMode() && header.button.colors != null) {
                    if (!header.button.colors.background.isEmpty()) {
                        button.setBackgroundColor(Color.parseColor(header.button.colors.background));
                    }
                    if (!header.button.colors.border.isEmpty()) {
                        button.setStrokeColor(ColorStateList.valueOf(Color.parseColor(header.button.colors.border)));
                    }
                    if (!header.button.colors.textColor.isEmpty()) {
                        button.setTextColor(Color.parseColor(header.button.colors.textColor));
                    }
                }
                // Listener
                if (header.button.url != null && !header.button.url.isEmpty()) {
                    // A non-empty url goes to dataManager.handleUrl on tap; otherwise any listener
                    // left from an earlier bind is removed.
                    button.setOnClickListener(v -> host.dataManager.handleUrl(header.button.url));
                } else {
                    button.setOnClickListener(null);
                }
            } else {
                button.setVisibility(View.GONE);
            }
        }

        public static class TopMenuHeader {
            public String icon;
            public String title1;
            public String title2;
            public String color1;
            public String color2;
            public TopMenuButton button = new TopMenuButton();

            /**
             * Reads the required icon and a text array; with fewer than two entries both titles
             * stay null and are hidden. Example:
             * ["Hello","World",{"colors":["#111111","#222222"]}] gives two titles and their two
             * colors. A third entry that is not an object, or a colors array shorter than two,
             * leaves both colors null.
             */
            public static TopMenuHeader parse(JSONObject data) throws JSONException {
                TopMenuHeader header = new TopMenuHeader();
                header.icon = data.getString("icon");
                int length = data.getJSONArray("text").length();
                if (length >= 2) {
                    header.title1 = data.getJSONArray("text").getString(0);
                    header.title2 = data.getJSONArray("text").getString(1);
                    // An optional third element may carry the text colors
                    if (length == 3) {
                        Object textOptions = data.getJSONArray("text").get(2);
                        if (textOptions instanceof JSONObject) {
                            JSONObject options = (JSONObject) textOptions;
                            if (options.has("colors")) {
                                JSONArray colors = options.getJSONArray("colors");
                                if (colors.length() >= 2) {
                                    header.color1 = colors.getString(0);
                                    header.color2 = colors.getString(1);
                                }
                            }
                        }
                    }
                }
                // A button whose text is empty becomes a null button, the same as no button. Once
                // text is present, url is required. Each missing color key becomes an empty string
                // rather than null, which matches the isEmpty checks in bindViews.
                if (data.has("button")) {
                    if (!data.getJSONObject("button").getString("text").isEmpty()) {
                        header.button.text = data.getJSONObject("button").getString("text");
                        header.button.url = data.getJSONObject("button").getString("url");
                        if (data.getJSONObject("button").has("colors")) {
                            JSONObject colors = data.getJSONObject("button").getJSONObject("colors");
                            header.button.colors.background = colors.has("background") ? colors.getString("background") : "";
                            header.button.colors.border = colors.has("border") ? colors.getString("border") : "";
                            header.button.colors.textColor = colors.has("text") ? colors.getString("text") : "";
                        } else {
                            header.button.colors = null;
                        }
                    } else {
                        header.button = null;
                    }
                } else {
                    header.button = null;
                }
                return header;
            }

            public static class TopMenuButton {
                public String text;
                public String url;
                public TopMenuButtonColors colors = new TopMenuButtonColors();

                public static class TopMenuButtonColors {
                    public String background;
                    public String border;
                    public String textColor;
                }
            }
        }
    }

    /**
     * Fills the menu grid. The same span count goes to both the GridLayoutManager and the adapter,
     * so both work with one column count.
     */
    public static class TopMenuListBinder {
        private final RecyclerView list;
        private final TopMenuListData data;
        private final HomeBuilder host;

        public TopMenuListBinder(HomeBuilder host, RecyclerView list, TopMenuListData data) {
            this.host = host;
            this.list = list;
            this.data = data;
        }

        public void bind() {
            // List configuration
            list.setLayoutManager(new GridLayoutManager(host.activity, data.spanCount));
            list.setItemAnimator(new DefaultItemAnimator());

            // The adapter gets the "grid" mode, the span count and the dark-mode flag. A tap on an
            // item hands the activity and the tapped product to MenuNavigator.open.
            HomeGridAdapter adapter = new HomeGridAdapter("grid", data.spanCount, host.dataManager.isDarkMode());
            adapter.setOnProductClick((position, product) -> {
                MenuNavigator.open(host.activity, false, product);
            });
            list.setAdapter(adapter);
            // Each item is cast to Product, so items must hold only Product objects, which is what
            // parse adds.
            for (Object item : data.items) {
                adapter.addProduct((Product) item);
            }
        }

        public static class TopMenuListData {
            /**
             * Four columns unless the JSON sets span_count.
             */
            public int spanCount = 4;
            public ArrayList items = new ArrayList<>();

            /**
             * Accepts either an object with optional span_count and required items, or a bare
             * array of items that keeps four columns. Any other input gives an empty list with
             * four columns. Example: {"span_count":5,"items":[a,b,c]} yields five columns and
             * three products, while [a,b,c] yields four columns and the same three.
             */
            public static TopMenuListData parse(Object data) throws JSONException {
                TopMenuListData menuData = new TopMenuListData();
                if (data instanceof JSONObject) {
                    JSONObject json = (JSONObject) data;
                    menuData.spanCount = json.has("span_count") ?
                            json.getInt("span_count") :
                            4;
                    JSONArray array = json.getJSONArray("items");
                    for (int i = 0; i < array.length(); i++) {
                        menuData.items.add(Product.fromJson(array.getJSONObject(i)));
                    }
                }
                // A plain array holds the items with the default span count
                else if (data instanceof JSONArray) {
                    JSONArray json = (JSONArray) data;
                    menuData.spanCount = 4;
                    for (int i = 0; i < json.length(); i++) {
                        menuData.items.add(Product.fromJson(json.getJSONObject(i)));
                    }
                }
                return menuData;
            }
        }
    }

    /**
     * Fills the info strip and sets a tap that opens a dialog with the full title, the message and
     * a button.
     */
    public static class TopMenuInfoBinder {
        private final TopMenuInfo data;
        private final LinearLayout infoLayout;
        private final ImageView infoIcon;
        private final TextView infoText;
        private final HomeBuilder host;

        public TopMenuInfoBinder(HomeBuilder host, TopMenuInfo data,
                                 LinearLayout infoLayout, ImageView infoIcon, TextView infoText) {
            this.host = host;
            this.data = data;
            this.infoLayout = infoLayout;
            this.infoIcon = infoIcon;
            this.infoText = infoText;
        }

        public void bind() {
            // The title is bold and the message italic, with four non-breaking spaces between
            // them. For example, title Promo and message Today become <b>Promo</b> followed by the
            // spaces and <i>Today</i>, rendered as one line.
            String html = "<b>"+data.title+"</b>&nbsp;&nbsp;&nbsp;&nbsp;<i>"+data.message+"</i>";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                infoText.setText(Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY));
            } else {
                //noinspection deprecation
                infoText.setText(Html.fromHtml(html));
            }
            // Selecting the text view lets its marquee scroll.
            infoText.setSelected(true);
            // Icon
            if (!data.icon.isEmpty()) {
                // Without an icon URL the default campaign drawable is used, which the color step
                // below may tint.
                Picasso.get().load(host.dataManager
                        .appendUiMode(data.icon)).into(infoIcon);
            } else {
                infoIcon.setImageResource(R.drawable.ic_baseline_campaign_24);
            }
            // Popup with the full info
            infoLayout.setOnClickListener(v -> {
                // A new popup view and dialog are built on each tap, so nothing is carried over
                // from an earlier dialog.
                View popupView = View.inflate(host.activity, R.layout.popup_text_info_dialog, null);
                if (!data.icon.isEmpty()) {
                    Picasso.get().load(host.dataManager
                            .appendUiMode(data.icon)).into((ImageView) popupView.findViewById(R.id.infoIcon));
                }
                final AlertDialogBuilder builder = new AlertDialogBuilder(host.activity);
                // Both the builder and the dialog window get transparent backgrounds, so the
                // default dialog background does not show behind the popup layout.
                builder.setBackground(new ColorDrawable(Color.TRANSPARENT));
                ((TextView) popupView.findViewById(R.id.title)).setText(data.title);
                ((TextView) popupView.findViewById(R.id.message)).setText(data.message);
                MaterialButton infoButton = popupView.findViewById(R.id.button);
                // The button label is data.button.text, which parse reads from the required button
                // object.
                infoButton.setText(data.button.text);
                builder.setView(popupView);
                builder.setCancelable(true);
                final AlertDialog dialog = builder.create();
                // The button listener is attached once the dialog is shown. A tap dismisses the
                // dialog first, then passes a non-empty url to handleUrl.
                dialog.setOnShowListener(dialog1 -> infoButton.setOnClickListener(v1 -> {
                    dialog.dismiss();
                    if (data.button.url != null && !data.button.url.isEmpty()) {
                        host.dataManager.handleUrl(data.button.url);
                    }
                }));
                if (dialog.getWindow() != null) {
                    dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
                dialog.show();

            });
            // Color
            if (!host.dataManager.isDarkMode()) {
                if (data.textColor != null && !data.textColor.isEmpty()) {
                    int color = Color.parseColor(data.textColor);
                    infoText.setTextColor(color);
                    if (data.icon.isEmpty()) {
                        infoIcon.setImageTintList(ColorStateList.valueOf(color));
                    }
                }
            }
        }

        public static class TopMenuInfo {
            public String icon;
            public String title;
            public String textColor;
            public String message;
            public TopMenuInfoButton button = new TopMenuInfoButton();
            public boolean checkboxHidden;
            public String id;

            /**
             * icon, title, message and a button object with text and url are required, and
             * getString or getJSONObject throws JSONException if any of them is absent.
             * text_color, id and checkbox_hidden are optional and stay null or false when missing.
             */
            public static TopMenuInfo parse(JSONObject data) throws JSONException {
                TopMenuInfo infoData = new TopMenuInfo();
                infoData.icon = data.getString("icon");
                infoData.title = data.getString("title");
                infoData.message = data.getString("message");
                infoData.button.text = data.getJSONObject("button")
                        .getString("text");
                infoData.button.url = data.getJSONObject("button")
                        .getString("url");
                if (data.has("text_color")) {
                    infoData.textColor = data.getString("text_color");
                }
                if (data.has("id")) {
                    infoData.id = data.getString("id");
                }
                if (data.has("checkbox_hidden")) {
                    infoData.checkboxHidden = data.getBoolean("checkbox_hidden");
                }
                return infoData;
            }

            public static class TopMenuInfoButton {
                public String text;
                public String url;
            }
        }
    }
}
