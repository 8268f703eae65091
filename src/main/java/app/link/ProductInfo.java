package app.link;

import org.json.JSONObject;

/**
 * A notice shown with a product: its message and colours (fields as AppSession.saveProductInfo
 * writes them).
 */
public class ProductInfo {
    public String message;
    public String backgroundColor;
    public String borderColor;
    public String textColor;

    public static ProductInfo fromJson(JSONObject json) {
        ProductInfo info = new ProductInfo();
        info.message = json.optString("message");
        info.backgroundColor = json.optString("background_color");
        info.borderColor = json.optString("border_color");
        info.textColor = json.optString("text_color");
        return info;
    }
}
