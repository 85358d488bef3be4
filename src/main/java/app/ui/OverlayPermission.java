/*
 * Reports whether the app may draw overlay windows. Before Android M no runtime check is needed,
 * from O_MR1 the system setting is taken as the answer, and on M through O a false setting is
 * double-checked by trying to add and remove an invisible overlay view.
 */
package app.ui;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManager.LayoutParams;

public class OverlayPermission {

    public static boolean canDrawOverlays(Context context) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            return Settings.canDrawOverlays(context);
        } else if (Settings.canDrawOverlays(context)) {
            return true;
        }
        // On some older releases the setting can be stale, so try adding an overlay view directly
        try {
            WindowManager mgr = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (mgr == null) return false; //getSystemService might return null
            View viewToAdd = new View(context);
            // A zero-sized, non-touchable, non-focusable view; the window type is
            // TYPE_APPLICATION_OVERLAY on O and TYPE_PHONE before it.
            LayoutParams params = new LayoutParams(0, 0,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? LayoutParams.TYPE_APPLICATION_OVERLAY : LayoutParams.TYPE_PHONE,
                    LayoutParams.FLAG_NOT_TOUCHABLE | LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSPARENT);
            viewToAdd.setLayoutParams(params);
            mgr.addView(viewToAdd, params);
            mgr.removeView(viewToAdd);
            // Reaching here means addView succeeded, so the permission is in effect; any exception
            // from addView leads to false.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
