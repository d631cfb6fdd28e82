/*
 * A link span that strips single and double quotes from its stored URL. Web URLs open in the app's
 * own web view, and anything else goes to the default URLSpan handling; if no activity is found,
 * the tap does nothing.
 */
package com.velvovik.cloud.adapter;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.text.style.URLSpan;
import android.view.View;

import com.velvovik.cloud.activitys.FunctionExtendWebViewActivity;
import com.velvovik.library.util.TextFormatter;

class DefensiveURLSpan extends URLSpan {
	private Context context;
	private String url;
	public DefensiveURLSpan(String url, Context context) {
		super(url);
		// Only this copy is stripped; the superclass keeps the URL as passed, and super.onClick
		// uses that one.
		this.url = url.replace("'", "").replace("\"", "");
		this.context = context;
	}

	public void onClick(View widget) {
		try {
			if(TextFormatter.isWebUrl(url)){	//test if it is a link
				FunctionExtendWebViewActivity.startWebView(context, false, url);
			}else{
				super.onClick(widget);
			}
		} catch (ActivityNotFoundException e) {
			// Do nothing.
		}
	}
}
