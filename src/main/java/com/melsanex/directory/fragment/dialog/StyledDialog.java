package com.melsanex.directory.fragment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;

import com.melsanex.directory.R;

/**
 * Base dialog fragment that applies a common theme, dim amount and width to its dialog.
 */
public abstract class StyledDialog extends DialogFragment {

    private static final float BACKGROUND_TRANSPARENCY = 0.5f;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // STYLE_NO_FRAME drops the default dialog frame so ThemeDialog controls the look. It must
        // be set in onCreate, before the dialog is built.
        setStyle(DialogFragment.STYLE_NO_FRAME, R.style.ThemeDialog);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // The dialog already exists by this point, so the show listener is attached before it is
        // first shown.
        styleDialog();
        return v;
    }

    protected AlertDialog.Builder newStyledAlertDialogBuilder(final Activity activity) {
        return new AlertDialog.Builder(getActivity(), R.style.ThemeDialog);
    }

    protected void styleDialog() {
        styleDialog(getDialog());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // See if we should resize the dialog after the configuration change
        setDialogWidth(getDialog());
    }

    /**
     * Provide a consistent style for all dialogs
     */
    protected void styleDialog(final Dialog dialog) {
        // The width and dim are reapplied every time the dialog is shown. This replaces any show
        // listener set earlier on the same dialog.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Dialog dialog = (Dialog) dialogInterface;

                setDialogWidth(dialog);
            }
        });
    }

    private void setDialogWidth(Dialog dialog) {
        // This is also reached from onConfigurationChanged, where there may be no dialog or window
        // yet. In that case nothing changes.
        if (dialog != null && dialog.getWindow() != null) {
            // Calculation used in portrait orientation is:
            // Reducing the size of the width of the window by 5% to make the dialog not "break the line" in the device
            // See if we are in portrait or landscape mode

            WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
            if (params != null) {
                params.dimAmount = BACKGROUND_TRANSPARENCY;

                DisplayMetrics metrics = new DisplayMetrics();
                Display display = getActivity().getWindowManager().getDefaultDisplay();
                display.getMetrics(metrics);

                // Orientation comes from the pixel size, not from Configuration, so a square
                // display counts as landscape.
                boolean isPortrait = metrics.widthPixels < metrics.heightPixels;

                // For example, 1080 px wide in portrait gives 1026 px, and 1920 px wide in
                // landscape gives 1248 px.
                params.width = (int) ((isPortrait ? .95 : .65) * metrics.widthPixels);
                dialog.getWindow().setAttributes(params);
            }
        }
    }
}
