/*
 * Fluent holder for one customer-info check: each setter stores its value and returns this, so a
 * check is built in one chain. Only the target payment id and category id can be read back here.
 * Until they are set, the two ints stay 0 and the three strings stay null.
 */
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

    public Checker setRequestName(String requestName) {
        this.requestName = requestName;
        return this;
    }

    public Checker setLabel(String label) {
        this.label = label;
        return this;
    }

    public Checker setTargetPaymentId(int targetPaymentId) {
        this.targetPaymentId = targetPaymentId;
        return this;
    }

    public Checker setCategoryId(int categoryId) {
        this.categoryId = categoryId;
        return this;
    }

    public Checker setHint(String hint) {
        this.hint = hint;
        return this;
    }

    public int getTargetPaymentId() {
        return targetPaymentId;
    }

    public int getCategoryId() {
        return categoryId;
    }
}
