package app.link;

import org.json.JSONObject;

/**
 * A notice shown with a product: its message and colours (fields as AppSession.saveProductInfo
 * writes them).
 */
public class ProductInfo {
    /** message */
    public String a;
    /** background_color */
    public String b;
    /** border_color */
    public String c;
    /** text_color */
    public String d;

    public static ProductInfo a(JSONObject json) {
        ProductInfo info = new ProductInfo();
        info.a = json.optString("message");
        info.b = json.optString("background_color");
        info.c = json.optString("border_color");
        info.d = json.optString("text_color");
        return info;
    }
}
