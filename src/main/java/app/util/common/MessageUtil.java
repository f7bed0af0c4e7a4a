/*
 * Shows a string resource as a long toast; the context supplies the resources.
 */
package app.util.common;

import android.content.Context;
import android.widget.Toast;

public final class MessageUtil {

    private MessageUtil() {
    }

    public static void showMessage(Context context, int resId) {
        Toast.makeText(context, resId, Toast.LENGTH_LONG).show();
    }
}
