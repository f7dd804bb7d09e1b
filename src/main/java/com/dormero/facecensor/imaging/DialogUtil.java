/*
 * Shows modal alert dialogs. showMessage offers one OK button that only dismisses, while
 * showConfirm offers two buttons and reports which one was pressed through a ConfirmCallback.
 */
package com.dormero.facecensor.imaging;

import android.content.Context;
import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import com.dormero.facecensor.R;

public class DialogUtil {

    public static  void showMessage(Context ctx, String title, String msg){
        AlertDialog.Builder dlg = new AlertDialog.Builder(ctx);
        // instanceof is false for null, so the title is set only for a non-null, non-empty string.
        if(title instanceof String && title.length() > 0) dlg.setTitle(title);
        dlg.setMessage(msg);
        dlg.setPositiveButton(ctx.getString(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        dlg.show();
    }

    public static void showConfirm(Context ctx, String title, String msg, int[] btnTitles, final ConfirmCallback callback){
        AlertDialog.Builder dlg = new AlertDialog.Builder(ctx);
        if(title instanceof String && title.length() > 0) dlg.setTitle(title);
        dlg.setMessage(msg);
        // btnTitles holds string resource ids: index 0 labels the positive button and index 1 the
        // negative one, and each falls back to the yes or no string when missing.
        dlg.setPositiveButton(ctx.getString(btnTitles != null && btnTitles.length > 0 ? btnTitles[0] : R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                // The dialog is dismissed before the callback runs; with a null callback the
                // button just closes it.
                if(callback != null) callback.onConfirm(true);
            }
        });
        dlg.setNegativeButton(ctx.getString(btnTitles != null && btnTitles.length > 1 ? btnTitles[1] : R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                if(callback != null) callback.onConfirm(false);
            }
        });

        dlg.show();

    }

    public interface ConfirmCallback {
        void onConfirm(boolean yes);
    }
}
