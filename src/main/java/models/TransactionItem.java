package models;

/**
 * One buyer of a voucher, as listed in the product's transactions sheet (not the user's own
 * transaction, which is app.link.TransactionItem).
 */
public class TransactionItem {
    private boolean user;
    private String name;
    private String phone;
    private String customerId;
    private String date;

    /** True when the purchase was made by the logged-in user. */
    public boolean isUser() {
        return user;
    }

    public void setUser(boolean user) {
        this.user = user;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
