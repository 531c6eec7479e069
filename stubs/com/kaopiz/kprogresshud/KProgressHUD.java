// Stand-in for KProgressHUD (com.kaopiz:kprogresshud, not served): a modal progress dialog with a spinner.
package com.kaopiz.kprogresshud;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

public class KProgressHUD {

    public enum Style {
        SPIN_INDETERMINATE
    }

    private final Context context;
    private Dialog dialog;
    private boolean cancellable = true;
    private float dimAmount;
    private int animationSpeed = 1;

    public KProgressHUD(Context context) {
        this.context = context;
    }

    /** Only the spinner style exists. */
    public KProgressHUD setStyle(Style style) {
        return this;
    }

    public KProgressHUD setCancellable(boolean isCancellable) {
        this.cancellable = isCancellable;
        return this;
    }

    /** Kept for the callers; the platform spinner runs at its own speed. */
    public KProgressHUD setAnimationSpeed(int scale) {
        this.animationSpeed = scale;
        return this;
    }

    public KProgressHUD setDimAmount(float dimAmount) {
        if (dimAmount >= 0 && dimAmount <= 1) {
            this.dimAmount = dimAmount;
        }
        return this;
    }

    public KProgressHUD show() {
        if (dialog == null) {
            dialog = new Dialog(context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            FrameLayout container = new FrameLayout(context);
            // This is the platform ProgressBar, whereas the library draws its own spinning view.
            ProgressBar spinner = new ProgressBar(context);
            spinner.setIndeterminate(true);
            container.addView(spinner, new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            dialog.setContentView(container);
            Window window = dialog.getWindow();
            if (window != null) {
                // The window is transparent, so the spinner shows with no box behind it; the
                // library draws it on a dark rounded background.
                window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                WindowManager.LayoutParams attributes = window.getAttributes();
                attributes.dimAmount = dimAmount;
                attributes.gravity = Gravity.CENTER;
                window.setAttributes(attributes);
            }
            dialog.setCancelable(cancellable);
            dialog.setCanceledOnTouchOutside(false);
        }
        if (!dialog.isShowing()) {
            dialog.show();
        }
        return this;
    }

    public void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
