package com.w38s;

/**
 * The order form of a product: extras "product_id", "provider_id" or "provider_ids", "phone", "customer_id", "voucher_id" and attr_*. Opened by AppSession; a plain screen.
 */
public class OrderActivityV3 extends BaseActivity {
}
