package com.velvovik.library.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A small popup of buttons shown under a view (e.g. Reply / View file on a message); a tap on a
 * button closes it and goes to the OnItemClickListener.
 */
public class PopMenu {
    private final Context context;
    private final ViewGroup container;
    private final PopupWindow window;
    private final ArrayList<PopMenuItem> items = new ArrayList<>();
    private int gravity = Gravity.LEFT;
    private OnItemClickListener itemClickListener;
    private OnDismissListener dismissListener;

    /**
     * Told which button was tapped: its position in the menu and the type of its item.
     */
    public interface OnItemClickListener {
        void onItemClick(PopMenu menu, int position, int type);
    }

    /**
     * Told when the menu closes, whether by a tap on a button or outside it.
     */
    public interface OnDismissListener {
        void onDismiss();
    }

    /**
     * layoutRes is the menu's layout: a ViewGroup the buttons are added to.
     */
    public PopMenu(Context context, int layoutRes) {
        this.context = context;
        View root = LayoutInflater.from(context).inflate(layoutRes, null, false);
        if (root instanceof ViewGroup) {
            container = (ViewGroup) root;
        } else {
            LinearLayout wrapper = new LinearLayout(context);
            wrapper.addView(root);
            container = wrapper;
        }
        window = new PopupWindow(container, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.setOutsideTouchable(true);
        window.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                if (dismissListener != null) {
                    dismissListener.onDismiss();
                }
            }
        });
    }

    /**
     * Adds a button for item at the end of the menu.
     */
    public void addItem(final PopMenuItem item) {
        final int position = items.size();
        items.add(item);
        View view = item.getLayoutRes() != 0
                ? LayoutInflater.from(context).inflate(item.getLayoutRes(), container, false)
                : new Button(context);
        if (view instanceof TextView) {
            ((TextView) view).setText(item.getText());
        }
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                window.dismiss();
                if (itemClickListener != null) {
                    itemClickListener.onItemClick(PopMenu.this, position, item.getType());
                }
            }
        });
        container.addView(view);
    }

    /**
     * How the menu lines up with the view it is shown under: Gravity.LEFT (the default) or
     * Gravity.RIGHT (5), aligning the left or the right edges.
     */
    public void setGravity(int gravity) {
        this.gravity = gravity;
    }

    public void setDirection(int gravity) {
        setGravity(gravity);
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setOnDismissListener(OnDismissListener listener) {
        dismissListener = listener;
    }

    /**
     * Shows the menu just under anchor.
     */
    public void show(View anchor) {
        container.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        int x = (gravity & Gravity.HORIZONTAL_GRAVITY_MASK) == Gravity.RIGHT
                ? anchor.getWidth() - container.getMeasuredWidth() : 0;
        window.showAsDropDown(anchor, x, 0);
    }

    public void dismiss() {
        window.dismiss();
    }

    public boolean isShowing() {
        return window.isShowing();
    }
}
