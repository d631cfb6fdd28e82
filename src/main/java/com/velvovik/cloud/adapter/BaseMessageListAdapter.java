/*
 * Backs chat message lists by keeping a caller-supplied list of DialogMessage, answering count and
 * item queries, merging incoming messages, and turning URL spans in a message TextView into
 * LinkSpan objects that open web-style links in FunctionExtendWebViewActivity. Subclasses supply
 * getView and attach longClickListener to views tagged with their list position. A long press
 * reports the message and sets the static suppressClick flag. The next LinkSpan click is then
 * skipped and clears the flag, so the click Android delivers after a long press does not also open
 * the link.
 */
package com.velvovik.cloud.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velvovik.cloud.VelvovikConfig;
import com.velvovik.cloud.activitys.FunctionExtendWebViewActivity;
import com.velvovik.cloud.data.DialogMessage;
import com.velvovik.library.util.AppLog;
import com.velvovik.library.util.TextFormatter;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

public abstract class BaseMessageListAdapter extends BaseAdapter {

    protected Context context;
    protected LayoutInflater inflater;
    protected ArrayList<DialogMessage> items;
    protected OnMessageActionListener listener;

    /**
     * Needs view.getTag() to hold an Integer position into items. Returns true and so consumes the
     * press even when no listener is set, but click suppression is armed only when a listener is
     * present.
     */
    protected View.OnLongClickListener longClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View view) {
            if (listener != null) {
                int position = (int) view.getTag();
                listener.onMessageLongClick(items.get(position));
                suppressClick = true;
            }
            return true;
        }
    };

    public interface OnMessageActionListener {
        void onMessageClick(DialogMessage message);
        void onMessageLongClick(DialogMessage message);
    }

    /**
     * The list is kept by reference, so later changes the caller makes to it show through getCount
     * and getItem.
     */
    public BaseMessageListAdapter(Context context, ArrayList<DialogMessage> items, OnMessageActionListener listener) {
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        if (items != null) {
            return items.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        if (items != null) {
            try {
                return items.get(position);
            } catch (ArrayIndexOutOfBoundsException e) {
                AppLog.logError("BaseDialogMessageListAd", e.getMessage());
            }
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are plain positions, so every id shifts whenever addItems prepends.
        return position;
    }

    /**
     * Prepends the batch in its own order: with [C, D] held, adding [A, B] gives [A, B, C, D].
     * Requires the held list to be non-null.
     */
    public void addItems(ArrayList<DialogMessage> items) {
        this.items.addAll(0, items);
        notifyDataSetChanged();
    }

    /**
     * Replaces the message with the same dateline or the same local id (the server's copy of a sent
     * message carries the sent one's); otherwise appends.
     * Does not call notifyDataSetChanged.
     */
    public void updateItem(DialogMessage message) {
        if (items != null) {
            ArrayList<DialogMessage> datas = items;
            boolean replaced = false;
            for (int i = 0; i < datas.size(); i++) {
                // The first match wins. A message with an empty local id can only match on
                // dateline.
                if (message.getDateline() == datas.get(i).getDateline()
                        || (!TextUtils.isEmpty(message.getLocalId())
                            && message.getLocalId().equals(datas.get(i).getLocalId()))) {
                    items.set(i, message);
                    replaced = true;
                    break;
                }
            }

            // With no match the message goes to the end of the list.
            if (!replaced) {
                items.add(message);
            }
        }
    }

    /**
     * Swaps the reference only; call notifyDataSetChanged afterwards for the list to redraw.
     */
    public void setItems(ArrayList<DialogMessage> items) {
        this.items = items;
    }

    /**
     * Static, so one flag is shared by every adapter instance and every LinkSpan in the process.
     */
    private static boolean suppressClick;

    /**
     * Acts only when the text is already a SpannableString; any other text type is left untouched.
     * Each URLSpan is swapped for a LinkSpan over the same start and end.
     */
    protected void linkifyText(TextView messageTv) {
        if (messageTv.getText() instanceof SpannableString) {
            SpannableString s = (SpannableString) messageTv.getText();
            URLSpan[] spans = s.getSpans(0, s.length(), URLSpan.class);
            for (URLSpan span : spans) {
                int start = s.getSpanStart(span);
                int end = s.getSpanEnd(span);
                s.removeSpan(span);
                span = new LinkSpan(span.getURL(), context);
                s.setSpan(span, start, end, 0);
            }
        }
    }

    private static class LinkSpan extends URLSpan {

        private String url;
        private Context context;

        public LinkSpan(String url, Context context) {
            super(url);
            // Quote characters are stripped only from the copy used by onClick. The superclass
            // keeps the raw url, so getURL and the fallback super.onClick still see the quotes.
            this.url = url.replace("\'" ,"").replace("\"" ,"");
            this.context = context;
        }

        @Override
        public void onClick(View widget) {
            // The flag is cleared after this check whatever the outcome, so exactly one click is
            // skipped per long press.
            if (!suppressClick) {
                try {
                    if (TextFormatter.isUrl(url)) {
                        boolean isInternalPage = false;
                        try {
                            // A malformed url leaves isInternalPage false but still opens the web
                            // view.
                            URL tempUrl = new URL(url);
                            String urlrootHost = tempUrl.getHost();

                            if (isDomainOrSubdomain(urlrootHost, VelvovikConfig.defaultDomain)) {
                                isInternalPage = true;
                            }
                        } catch (MalformedURLException e) {
                            e.printStackTrace();
                        }

                        FunctionExtendWebViewActivity.startWebView(context, isInternalPage, url);
                    } else {
                        // Anything TextFormatter.isUrl rejects falls back to URLSpan's own
                        // handling, which starts a view intent. The catch drops the case where no
                        // activity can open it.
                        super.onClick(widget);
                    }
                } catch (ActivityNotFoundException e) {
                    // no app can handle this link
                }
            }
            suppressClick = false;
        }

        /**
         * Matches hosts without regard to case. With domain "example.com", "a.Example.com" and
         * "example.com" match but "badexample.com" does not. A leading dot, as in ".example.com",
         * matches both the bare domain and any subdomain. An empty host or domain never matches.
         */
        private static boolean isDomainOrSubdomain(String host, String domain) {
            if (TextUtils.isEmpty(host) || TextUtils.isEmpty(domain)) {
                return false;
            }
            String h = host.toLowerCase(Locale.ROOT);
            String d = domain.toLowerCase(Locale.ROOT);
            if (d.startsWith(".")) {
                return h.endsWith(d) || h.equals(d.substring(1));
            }
            return h.equals(d) || h.endsWith("." + d);
        }

    }
}
