/*
 * Shows a list of PopupItem rows positioned from an anchor view, using one of two layouts chosen
 * by popupType. addItem appends to a shared list and marks it stale. showAt rebuilds the matching
 * adapter only when the list is stale, then shows the window. Clicking a row dismisses the window,
 * then reports the item, its position and popupType to the OnItemSelectedListener. The layout and
 * ListView are bound once, in the constructor.
 */
package com.velvovik.library.popup;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velvovik.library.R;

import java.util.ArrayList;

public class ItemPopupWindow extends PopupWindow implements View.OnClickListener {

    protected final int maxItems = 10;

    private Context context;
    private Rect bounds = new Rect();
    private final int[] anchorLocation = new int[2];
    private int screenHeight;
    private int screenWidth;
    private int gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
    /**
     * Set by addItem and cleared when an adapter is built, so showAt rebuilds the adapter only
     * after items change.
     */
    private boolean needsRefresh;
    /**
     * Both adapters and both click handlers index this list by row position.
     */
    private ArrayList<PopupItem> items = new ArrayList<PopupItem>();
    private ListView listView;
    private OnItemSelectedListener listener;
    private int popupType;

    public ItemPopupWindow(Context context, int width, int height, int popupType) {
        this.context = context;
        this.popupType = popupType;

        // Being focusable and outside-touchable lets a touch outside the window dismiss it.
        setFocusable(true);
        setTouchable(true);
        setOutsideTouchable(true);

        WindowManager windowManager = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        this.screenWidth = windowManager.getDefaultDisplay().getWidth();
        this.screenHeight = windowManager.getDefaultDisplay().getHeight();

        setWidth(width);
        setHeight(height);
        // An empty background drawable is set because, on older platform versions, PopupWindow
        // ignores outside touches without one.
        setBackgroundDrawable(new BitmapDrawable());

        // popup type 2: title list, 3: contact list
        if (popupType == 2) {
            setContentView(LayoutInflater.from(this.context).inflate(R.layout.title_popup, null));
            bindTitleList();
        } else if (popupType == 3) {
            setContentView(LayoutInflater.from(this.context).inflate(R.layout.yk_contact_popup, null));
            bindContactList();
        }

        setAnimationStyle(R.style.AnimHead);
    }

    private void bindTitleList() {
        listView = (ListView) getContentView().findViewById(R.id.title_list);
        listView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The window is dismissed before the listener runs, so the callback sees it
                // already closed.
                dismiss();
                if (listener != null) {
                    listener.onItemSelected(items.get(i),i, popupType);
                }
            }
        });
    }

    private void bindContactList() {
        listView = (ListView) getContentView().findViewById(R.id.contact_ent_list);
        listView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                dismiss();
                if (listener != null) {
                    listener.onItemSelected(items.get(position),position, popupType);
                }

            }
        });
    }

    @Override
    public void onClick(View v) {

    }

    /**
     * The screen bounds are recorded first, then a stale adapter is rebuilt before showing.
     */
    public void showAt(View anchor) {
        anchor.getLocationOnScreen(anchorLocation);
        bounds.set(anchorLocation[0], anchorLocation[1],
                anchorLocation[0] + anchor.getWidth(), anchorLocation[1] + anchor.getHeight());

        if (needsRefresh) {
            if (popupType == 2) {
                setTitleAdapter();
            } else if (popupType == 3) {
                setContactAdapter();
            }
        }

        int[] location = new int[2];
        anchor.getLocationInWindow(location);
        // With gravity TOP, the y offset is measured from the window top: an anchor at y 100 that
        // is 48 high gives offset 124, half-way down the anchor.
        showAtLocation(anchor, gravity, 0, location[1] + anchor.getHeight() / 2);
    }

    private void setTitleAdapter() {
        needsRefresh = false;
        // Row views are reused through convertView; ViewFinder caches their child lookups in each
        // row's tag.
        listView.setAdapter(new BaseAdapter() {
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.layout_item_pop, parent, false);
                }

                TextView text = ViewFinder.findViewCached(convertView, R.id.collect_text);
                ImageView checkbox = ViewFinder.findViewCached(convertView, R.id.collect_checkbox);
                PopupItem item = items.get(position);

                text.setText(item.label);
                // Items made with the two-argument PopupItem constructor have iconResId 0.
                checkbox.setImageResource(item.iconResId);

                return convertView;
            }

            public final Object getItem(int position) {
                return items.get(position);
            }

            public final int getCount() {
                return items.size();
            }

            public final long getItemId(int position) {
                return position;
            }
        });
    }

    private void setContactAdapter() {
        needsRefresh = false;
        listView.setAdapter(new BaseAdapter() {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {

                if (convertView == null) {
                    // Contact rows show only the label, with no icon.
                    convertView = LayoutInflater.from(context).inflate(R.layout.yk_contact_popup_item, parent, false);
                }
                TextView text = (TextView) ViewFinder.findViewCached(convertView, R.id.ent_text);
                PopupItem item = items.get(position);
                text.setText(item.label);

                return convertView;
            }

            @Override
            public Object getItem(int position) {
                return items.get(position);
            }

            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public long getItemId(int position) {
                return position;
            }
        });
    }

    /**
     * Null is ignored and duplicates are kept; a new adapter is built at the next showAt.
     */
    public void addItem(PopupItem item) {
        if (item != null) {
            items.add(item);
            needsRefresh = true;
        }
    }

    public void setListener(OnItemSelectedListener listener) {
        this.listener = listener;
    }

    public interface OnItemSelectedListener {
        /**
         * Receives the clicked item, its index in the list, and the popupType this window was
         * built with.
         */
        public abstract void onItemSelected(PopupItem item, int position, int popupType);
    }
}
