/*
 * Replacement for androidx.core's ActivityCompat, which no registry here serves: only the member
 * this project calls, handing on to the Context's own permission check.
 */
package androidx.core.app;

import android.content.Context;

public class ActivityCompat {
    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
