package models;

/**
 * One review of a voucher, as listed in the product's reviews sheet.
 */
public class Review {
    private boolean user;
    private String name;
    private String phone;
    private String message;
    private String date;

    /** True when the review was written by the logged-in user. */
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

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }
}
