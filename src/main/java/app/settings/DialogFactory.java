/*
 * Builds the app's alert, option, update and progress dialogs without showing them, so callers
 * must call show() on the result. The enum has no constants and only holds static factory methods.
 * Every builder uses the same light AppCompat dialog theme.
 */
package app.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import com.pelderio.stamp.R;

public enum DialogFactory {
	;
	
	/**
	 * A null listener still gives an OK button, which just dismisses the dialog. Because the
	 * dialog is not cancelable, back press and outside touches do not close it.
	 */
	public static Dialog createErrorDialog(Context context, String message) {
		return createDialog(context, message, null);
	}
	
	public static Dialog createDialog(Context context, String message, DialogInterface.OnClickListener listener) {
		return new AlertDialog.Builder(context, R.style.Base_Theme_AppCompat_Light_Dialog)
		.setTitle(R.string.error_title)
		.setMessage(message)
		.setCancelable(false)
		.setPositiveButton(context.getText(R.string.ok), listener)
		.create();
	}
	
	/**
	 * The Cancel button only dismisses; the caller's listener runs on OK alone.
	 */
	public static AlertDialog createOptionDialog(Context context, String message, DialogInterface.OnClickListener listener, boolean isCancelable) {
		return new AlertDialog.Builder(context, R.style.Base_Theme_AppCompat_Light_Dialog)
		.setCancelable(isCancelable)
		.setMessage(message)
		.setPositiveButton(R.string.ok, listener)
		.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                dialogInterface.dismiss();
            }
        })
		.create();
	}
	
	/**
	 * Non-cancelable shortcut: the user can leave only by pressing OK.
	 */
	public static AlertDialog createConfirmDialog(Context context, String message, DialogInterface.OnClickListener listener) {
		return createCancelableDialog(context, message, listener, false);
	}
	
	public static AlertDialog createCancelableDialog(Context context, String message, DialogInterface.OnClickListener listener, boolean isCancelable) {
		return new AlertDialog.Builder(context, R.style.Base_Theme_AppCompat_Light_Dialog)
		.setCancelable(isCancelable)
		.setMessage(message)
		.setPositiveButton(R.string.ok, listener)
		.create();
	}
	
	/**
	 * Mode 1 offers an optional update that Cancel can dismiss. Mode 2 forces it, with OK as the
	 * only button, which opens the store listing and finishes the activity. Any other mode returns
	 * null, so callers must check before calling show().
	 */
	public static AlertDialog createUpdateDialog(final Context context, int mode) {
	    if (mode == 1) {
            return createOptionDialog(context, "The new version of Rewards app has been released. Please check it on Play Store", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.rewards"));
                    context.startActivity(browserIntent);
                }
            }, false);
        } else if (mode == 2) {
            // Context must be an Activity in this mode, because OK casts it to finish the screen
            // after launching the store; any other Context type throws ClassCastException.
            return createCancelableDialog(context, "In order to continue, You must update Rewards now. This should only take a few moments.", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.example.rewards"));
                    context.startActivity(browserIntent);
                    ((Activity) context).finish();
                }
            }, false);
        }
        return null;
    }
	
	/**
	 * Not cancelable, so the caller must dismiss it once the work it covers ends.
	 */
	public static Dialog createProgressDialog(Context context) {
        ProgressDialog dialog = new ProgressDialog(context, R.style.Base_Theme_AppCompat_Light_Dialog);
        dialog.setCancelable(false);
        dialog.setMessage(context.getText(R.string.loading));
        return dialog;
    }

}
