/*
 * Holds one AlertDialog, created without being shown, and forwards its view, outside-touch, show
 * and cancel calls to it, so every call acts on the same dialog.
 */
package util;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;

public class AlertDialogBuilder {
    private final AlertDialog dialog;

    public AlertDialogBuilder(Activity activity) {
        dialog = new AlertDialog.Builder(activity).create();
    }

    public void setCustomView(View view) {
        dialog.setView(view);
    }

    public void setCanceledOnTouchOutside(boolean cancel) {
        dialog.setCanceledOnTouchOutside(cancel);
    }

    public void show() {
        dialog.show();
    }

    public void cancel() {
        dialog.cancel();
    }
}
