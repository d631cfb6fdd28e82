package com.velvovik.library.widget;

/**
 * One button of a PopMenu: its type (handed back on click), its text and the layout of its button
 * (0: a plain borderless button).
 */
public class PopMenuItem {
    private int type;
    private final String text;
    private final int layoutRes;

    public PopMenuItem(int type, String text) {
        this(type, text, 0);
    }

    public PopMenuItem(int type, String text, int layoutRes) {
        this.type = type;
        this.text = text;
        this.layoutRes = layoutRes;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getText() {
        return text;
    }

    public int getLayoutRes() {
        return layoutRes;
    }
}
