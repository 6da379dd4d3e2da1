/*
 * Builds a "rate this app" AlertDialog and reports how it closed to an optional listener. The
 * setters return the builder for chaining. build() reads the block-button flag once, while the
 * listener field is read when a button is tapped, so a listener set after build still gets the
 * result. Rate opens the app's store page through a market: URI, and falls back to the web page
 * when no activity handles that URI. Cancelling the dialog reports Later.
 */
package com.zalvera.nativeservices;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

public class RateAppDialogBuilder {
    public enum DialogResult {Rate, Later, Block}

    public interface DialogResultListener {
        void onClose(DialogResult result);
    }

    private Context mContext;
    private DialogResultListener mListener;
    /**
     * The block (negative) button is shown unless turned off before build().
     */
    private boolean mShowBlockButton = true;

    public RateAppDialogBuilder(Context context) {
        mContext = context;
    }

    public RateAppDialogBuilder setDialogResultListener(DialogResultListener listener) {
        mListener = listener;
        return this;
    }

    public RateAppDialogBuilder setShowBlockButton(boolean showBlockButton) {
        mShowBlockButton = showBlockButton;
        return this;
    }

    public Dialog build() {
        final String appPackageName = mContext.getPackageName();
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle(R.string.com_zalvera_nativeservices_rta_dialog_title);
        builder.setMessage(R.string.com_zalvera_nativeservices_rta_dialog_message);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Later is the starting value, so any button index outside the three cases reports
                // Later.
                DialogResult result = DialogResult.Later;
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        result = DialogResult.Rate;
                        String url = "market://details?id=" + appPackageName;
                        try {
                            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        } catch (ActivityNotFoundException ex) {
                            url = "http://play.google.com/store/apps/details?id=" + appPackageName;
                            mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                        }
                        break;
                    case DialogInterface.BUTTON_NEUTRAL:
                        result = DialogResult.Later;
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        result = DialogResult.Block;
                }
                // The listener is optional; without one, a tap only closes the dialog, or opens
                // the store for Rate.
                if (mListener != null) {
                    mListener.onClose(result);
                }
            }
        };
        builder.setPositiveButton(R.string.com_zalvera_nativeservices_rta_dialog_ok, listener);
        if (mShowBlockButton) {
            builder.setNegativeButton(R.string.com_zalvera_nativeservices_rta_dialog_no, listener);
        }
        builder.setNeutralButton(R.string.com_zalvera_nativeservices_rta_dialog_cancel, listener);
        // Back or an outside tap counts as Later, just like the neutral button.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                if (mListener != null) {
                    mListener.onClose(DialogResult.Later);
                }
            }
        });
        return builder.create();
    }
}
