/*
 * Base for list adapters that mark a search keyword in text: when a keyword is set, highlight
 * passes the text, tail and keyword with two color resources to TextFormatter.getHighlightText.
 */
package com.velvovik.library.adapter;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.widget.BaseAdapter;

import com.velvovik.library.R;
import com.velvovik.library.util.TextFormatter;

public abstract class SearchHighlightAdapter extends BaseAdapter {
    protected String searchKeyword;

    public void setSearchKeyword(String keyword) {
        searchKeyword = keyword;
    }

    public SpannableStringBuilder highlight(Context context, String str, String tail) {
        if (!TextUtils.isEmpty(searchKeyword)) {
            return TextFormatter.getHighlightText(context, str, tail, searchKeyword,
                    R.color.color_0, R.color.color_blue);
        } else {
            // With no keyword the text comes back unstyled and tail is dropped; a null or empty
            // str gives an empty builder.
            return TextUtils.isEmpty(str) ? new SpannableStringBuilder() : new SpannableStringBuilder(str);
        }
    }
}
