/*
 * Stand-in for the app's string-hiding codec: the hidden text is NOT decoded here.
 * b(key, data) returns the value of the Java system property named by key (empty when unset)
 * and never reads data. Runs and tests set the property to the server replacement's address.
 */
package r8;

public final class TextCodec {
    private TextCodec() {
    }

    public static CharSequence b(String key, String data) {
        return System.getProperty(key, "");
    }
}
