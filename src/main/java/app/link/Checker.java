package app.link;

/**
 * A customer-info check of the "checkers" config: [label, target payment id, category id, hint].
 */
public class Checker {
    private String requestName;
    private String label;
    private int targetPaymentId;
    private int categoryId;
    private String hint;

    public Checker h(String requestName) {
        this.requestName = requestName;
        return this;
    }

    public Checker e(String label) {
        this.label = label;
        return this;
    }

    public Checker g(int targetPaymentId) {
        this.targetPaymentId = targetPaymentId;
        return this;
    }

    public Checker i(int categoryId) {
        this.categoryId = categoryId;
        return this;
    }

    public Checker f(String hint) {
        this.hint = hint;
        return this;
    }

    /** The target payment id. */
    public int b() {
        return targetPaymentId;
    }

    /** The category id. */
    public int d() {
        return categoryId;
    }
}
