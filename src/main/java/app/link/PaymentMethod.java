/*
 * Mutable holder for one payment method, filled through void setters. Only the id and the enabled
 * flag can be read back. Name, template, rate, round and confirmButton are stored but have no
 * getters here.
 */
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

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setTemplate(String template) {
        this.template = template;
    }

    public void setRate(int rate) {
        this.rate = rate;
    }

    public void setRound(int round) {
        this.round = round;
    }

    public void setConfirmButton(boolean confirmButton) {
        this.confirmButton = confirmButton;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getId() {
        return id;
    }

    /**
     * Stays false until setEnabled(true), so an unfilled method counts as disabled.
     */
    public boolean isEnabled() {
        return enabled;
    }
}
