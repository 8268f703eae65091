package app.link;

/**
 * A payment method of the "payments" list that AppSession.getPaymentMethods reads.
 */
public class PaymentMethod {
    private String id;
    private String name;
    private String template;
    private int rate;
    private int round;
    private boolean confirmButton;
    private boolean enabled;

    public void i(String id) {
        this.id = id;
    }

    public void l(String name) {
        this.name = name;
    }

    public void o(String template) {
        this.template = template;
    }

    public void m(int rate) {
        this.rate = rate;
    }

    public void n(int round) {
        this.round = round;
    }

    public void g(boolean confirmButton) {
        this.confirmButton = confirmButton;
    }

    public void h(boolean enabled) {
        this.enabled = enabled;
    }

    public String getId() {
        return id;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
