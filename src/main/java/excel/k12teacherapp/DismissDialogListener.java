/*
 * Button handler for a dialog: it dismisses the dialog, then asks the owning LauncherActivity to
 * end its session through finishActivity.
 */
package excel.k12teacherapp;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener{
    final LauncherActivity activity;

    DismissDialogListener(LauncherActivity activity){
        this.activity = activity;
    }
    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
        activity.finishActivity();
    }
}
