package app.link;

/**
 * One phone number of a phone-book contact, as listed in the in-app contact sheet.
 */
public class Contact {
    private String number;
    private String name;
    private String formattedNumber;
    private String photo;

    public String getNumber() {
        return number;
    }

    public Contact setNumber(String number) {
        this.number = number;
        return this;
    }

    public String getName() {
        return name;
    }

    public Contact setName(String name) {
        this.name = name;
        return this;
    }

    public String getFormattedNumber() {
        return formattedNumber;
    }

    public Contact setFormattedNumber(String formattedNumber) {
        this.formattedNumber = formattedNumber;
        return this;
    }

    /** The contact's photo URI, or null/empty when it has none. */
    public String getPhoto() {
        return photo;
    }

    public Contact setPhoto(String photo) {
        this.photo = photo;
        return this;
    }
}
