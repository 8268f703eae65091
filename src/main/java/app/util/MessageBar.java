package app.util;

import android.content.Context;
import android.widget.Toast;

/**
 * A short message at the bottom of the screen. The duration is a Toast duration (LENGTH_SHORT or
 * LENGTH_LONG); the type tells what kind of message it is.
 */
public class MessageBar {
    public static final int TYPE_DEFAULT = 0;
    public static final int ERROR = 1;
    public static final int SUCCESS = 2;

    private final Toast toast;

    private MessageBar(Toast toast) {
        this.toast = toast;
    }

    public static MessageBar make(Context context, String message, int duration, int type) {
        return new MessageBar(Toast.makeText(context, message, duration));
    }

    public void show() {
        toast.show();
    }
}
