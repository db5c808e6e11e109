/*
 * Keeps at most one loading dialog, held in a static field. Showing a dialog hides any earlier one
 * first, and hiding always clears the field, so a second show replaces the first and a second hide
 * does nothing.
 */
package com.quaratra.teacherassistant.util;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.widget.ProgressBar;

/** The loading dialog that the screens show while a request runs. */
public class DialogUtils {
    private static Dialog dialog;

    public static void showLoadingDialog(Activity activity) {
        hideLoadingDialog();
        // A finishing activity can no longer show a dialog, so nothing is shown and the field
        // stays null.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        dialog = new Dialog(activity);
        dialog.setContentView(new ProgressBar(activity));
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Back presses and outside taps don't close it; only hideLoadingDialog does.
        dialog.setCancelable(false);
        dialog.show();
    }

    public static void hideLoadingDialog() {
        if (dialog != null && dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                // the window was already gone with its activity
            }
        }
        dialog = null;
    }
}
