/*
 * Holds either a full catalog product, filled through its setters, or a slim category entry built
 * by fromJson. fromJson sets only id, name, imageUrl and link, and leaves every other field at its
 * default of null or false. parseList turns a JSON array into such entries in array order.
 * ListOptions is a separate fluent options object for how a category section is drawn. Its
 * defaults are four columns, circle icons, margins, the title and the divider shown, and no "more"
 * control.
 */
package app.link;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * A product of the catalog (an operator or service that groups vouchers), as saved by
 * AppSession.saveProducts, or a home-page category entry {"id","title","icon","link"}.
 */
public class Product {
    private String id;
    private String name;
    private String imageUrl;
    private String link;
    private String price;
    private String subtitle;
    private String providerLabel;
    private String voucherLabel;
    private String phoneNumberLabel;
    private String customerIdLabel;
    private String phoneNumberInputType;
    private String customerIdInputType;
    /**
     * setPayments stores the caller's list itself, not a copy, so later changes to that list show
     * through here.
     */
    private ArrayList<String> payments;
    /**
     * These flags are false for entries built by fromJson, because only the setters change them.
     */
    private boolean usePhoneNumber;
    private boolean replace628;
    private boolean showCustomerIdButtons;
    private boolean showPhoneNumberButtons;

    /** How a category section lays out its products. Each setter returns the options. */
    public static class ListOptions {
        /**
         * Stays 0 until setMaxVisible is called.
         */
        private int maxVisible;
        /**
         * Four columns unless setSpanCount changes it.
         */
        private int spanCount = 4;
        private boolean circleIcon = true;
        private boolean useMargin = true;
        private boolean showTitle = true;
        private boolean showDivider = true;
        /**
         * The only layout flag that starts false, so the "more" control is off unless it is turned
         * on.
         */
        private boolean showMore;
        /**
         * All the colour strings are null until their setters run, so a reader of
         * getBackgroundColor or getTitleColor gets null for an unset colour.
         */
        private String backgroundColor;
        private String borderColor;
        private String titleColor;
        private String dividerColor;
        private String categoryColor;

        public int getMaxVisible() {
            return maxVisible;
        }

        public ListOptions setMaxVisible(int maxVisible) {
            this.maxVisible = maxVisible;
            return this;
        }

        public int getSpanCount() {
            return spanCount;
        }

        public ListOptions setSpanCount(int spanCount) {
            this.spanCount = spanCount;
            return this;
        }

        public ListOptions setCircleIcon(boolean circleIcon) {
            this.circleIcon = circleIcon;
            return this;
        }

        public ListOptions setUseMargin(boolean useMargin) {
            this.useMargin = useMargin;
            return this;
        }

        public boolean isShowTitle() {
            return showTitle;
        }

        public ListOptions setShowTitle(boolean showTitle) {
            this.showTitle = showTitle;
            return this;
        }

        public boolean isShowDivider() {
            return showDivider;
        }

        public ListOptions setShowDivider(boolean showDivider) {
            this.showDivider = showDivider;
            return this;
        }

        public boolean isShowMore() {
            return showMore;
        }

        public ListOptions setShowMore(boolean showMore) {
            this.showMore = showMore;
            return this;
        }

        public String getBackgroundColor() {
            return backgroundColor;
        }

        public ListOptions setBackgroundColor(String backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        public ListOptions setBorderColor(String borderColor) {
            this.borderColor = borderColor;
            return this;
        }

        public String getTitleColor() {
            return titleColor;
        }

        public ListOptions setTitleColor(String titleColor) {
            this.titleColor = titleColor;
            return this;
        }

        public ListOptions setDividerColor(String dividerColor) {
            this.dividerColor = dividerColor;
            return this;
        }

        public ListOptions setCategoryColor(String categoryColor) {
            this.categoryColor = categoryColor;
            return this;
        }
    }

    /** A category entry: "title" is the name, "icon" the image; "link" may be empty. */
    public static Product fromJson(JSONObject json) throws JSONException {
        Product product = new Product();
        // getString throws JSONException when "id" or "title" is missing, which aborts the whole
        // entry. "icon" and "link" use optString and become "" when absent.
        product.id = json.getString("id");
        // The entry's "title" key is stored in name, so getName returns it.
        product.name = json.getString("title");
        product.imageUrl = json.optString("icon");
        product.link = json.optString("link");
        return product;
    }

    public static ArrayList<Product> parseList(JSONArray array) throws JSONException {
        ArrayList<Product> products = new ArrayList<>();
        // A single bad element throws out of the loop, and no partial list is returned. For
        // example, [{"id":"1","title":"A"},{"id":"2"}] fails on the second element because it has
        // no "title".
        for (int i = 0; i < array.length(); i++) {
            products.add(fromJson(array.getJSONObject(i)));
        }
        return products;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /** The page a category entry opens; empty when it has none. */
    public String getLink() {
        return link;
    }

    /**
     * Null for category entries, since fromJson never sets a price.
     */
    public String getPrice() {
        return price;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    /** The label of the product's providers, e.g. "Operator". */
    public String getProviderLabel() {
        return providerLabel;
    }

    public void setProviderLabel(String providerLabel) {
        this.providerLabel = providerLabel;
    }

    public void setVoucherLabel(String voucherLabel) {
        this.voucherLabel = voucherLabel;
    }

    /** The ids of the payment methods the product accepts. */
    public void setPayments(ArrayList<String> payments) {
        this.payments = payments;
    }

    /**
     * False unless setUsePhoneNumber(true) is called.
     */
    public boolean isUsePhoneNumber() {
        return usePhoneNumber;
    }

    public String getPhoneNumberLabel() {
        return phoneNumberLabel;
    }

    public String getCustomerIdLabel() {
        return customerIdLabel;
    }

    public String getPhoneNumberInputType() {
        return phoneNumberInputType;
    }

    public String getCustomerIdInputType() {
        return customerIdInputType;
    }

    public boolean isShowPhoneNumberButtons() {
        return showPhoneNumberButtons;
    }

    public boolean isShowCustomerIdButtons() {
        return showCustomerIdButtons;
    }

    public void setUsePhoneNumber(boolean usePhoneNumber) {
        this.usePhoneNumber = usePhoneNumber;
    }

    public void setPhoneNumberLabel(String phoneNumberLabel) {
        this.phoneNumberLabel = phoneNumberLabel;
    }

    public void setCustomerIdLabel(String customerIdLabel) {
        this.customerIdLabel = customerIdLabel;
    }

    public void setPhoneNumberInputType(String phoneNumberInputType) {
        this.phoneNumberInputType = phoneNumberInputType;
    }

    public void setCustomerIdInputType(String customerIdInputType) {
        this.customerIdInputType = customerIdInputType;
    }

    public void setReplace628(boolean replace628) {
        this.replace628 = replace628;
    }

    public void setShowCustomerIdButtons(boolean showCustomerIdButtons) {
        this.showCustomerIdButtons = showCustomerIdButtons;
    }

    public void setShowPhoneNumberButtons(boolean showPhoneNumberButtons) {
        this.showPhoneNumberButtons = showPhoneNumberButtons;
    }
}
