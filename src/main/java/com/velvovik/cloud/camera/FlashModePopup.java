package com.velvovik.cloud.camera;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velvovik.cloud.R;

/**
 * The flash choice of the camera screen: auto, on or off. A choice is stored in CameraSettings and
 * closes the popup; the screen applies it when the popup is dismissed. The tapped row is also
 * passed to the screen's click listener.
 */
public class FlashModePopup extends PopupWindow {
    private static final int[] MODE_LABELS = {R.string.scr_flash_auto, R.string.scr_flash_on, R.string.scr_flash_off};

    private final Activity activity;
    private final LinearLayout content;

    public FlashModePopup(Activity activity, final View.OnClickListener clickListener) {
        super(activity);
        this.activity = activity;
        content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackgroundColor(0xCC000000);
        int padding = (int) (12 * activity.getResources().getDisplayMetrics().density);
        for (int mode = 0; mode < MODE_LABELS.length; mode++) {
            TextView row = new TextView(activity);
            row.setText(MODE_LABELS[mode]);
            row.setTextColor(Color.WHITE);
            row.setPadding(padding, padding, padding, padding);
            final int chosen = mode;
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CameraSettings.setFlashMode(FlashModePopup.this.activity, chosen);
                    if (clickListener != null) {
                        clickListener.onClick(v);
                    }
                    dismiss();
                }
            });
            content.addView(row);
        }
        setContentView(content);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Opens the popup at the top left of the screen, below the flash button's row.
     */
    public void show() {
        if (!isShowing()) {
            showAtLocation(activity.getWindow().getDecorView(), Gravity.START | Gravity.TOP, 0,
                    activity.getResources().getDimensionPixelSize(R.dimen.title_bar_height));
        }
    }

    /**
     * Turns the labels with the device, like the camera buttons.
     */
    public void setDegree(int degree) {
        for (int i = 0; i < content.getChildCount(); i++) {
            content.getChildAt(i).setRotation(degree);
        }
    }
}
