// Stand-in for the support library's MotionEvent helper (not served by our registries): only the
// one call the app makes, the masked action.
package android.support.v4.g;

import android.view.MotionEvent;

public final class j {
    public static int a(MotionEvent event) {
        return event.getActionMasked();
    }
}
