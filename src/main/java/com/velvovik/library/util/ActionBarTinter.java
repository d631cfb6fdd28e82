/*
 * Tints an activity's action bar: each menu item's icon and the icons one submenu level down are
 * tinted, then a task posted to the action bar view gives the overflow button a color filter. The
 * colors given to tintMenu, tintMenuAndOverflow and tintMenuItem are color resource ids, resolved
 * through the resources. tintOverflowButton instead takes a resolved color value. An alpha of 0 or
 * less keeps the existing transparency.
 */
package com.velvovik.library.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

public class ActionBarTinter {

	public static void tintMenu(Activity activity, Menu menu, int color) {
		tintMenuAndOverflow(activity, menu, color, 0);
	}

	public static void tintMenuAndOverflow(final Activity activity, Menu menu, final int color, final int alpha) {
		final int size = menu.size();
		for (int i = 0; i < size; i++) {
			MenuItem item = menu.getItem(i);
			tintMenuItem(item, color, alpha, activity);
			if (item.hasSubMenu()) {
				SubMenu subMenu = item.getSubMenu();
				final int subSize = subMenu.size();
				for (int j = 0; j < subSize; j++) {
					MenuItem subMenuItem = subMenu.getItem(j);
					tintMenuItem(subMenuItem, color, alpha, activity);
				}
			}
		}
		View view = ActionBarUtils.findActionBarView(activity);
		if (view != null) {
			// Posting runs the overflow search on a later turn of the UI thread, after work
			// already queued there; if no action bar view is found, the overflow button is not
			// tinted.
			view.post(new Runnable() {
				@Override
				public void run() {
					tintOverflowButton(activity, activity.getResources().getColor(color), alpha);
				}
			});
		}
	}

	public static void tintMenuItem(MenuItem menuItem, int color, int alpha, Context context) {
		Drawable drawable = menuItem.getIcon();
		if (drawable == null) {
			return;
		}

		// Wrapping with DrawableCompat lets setTint work on versions without built-in drawable
		// tinting, so the wrapped drawable is the one set back on the item.
		drawable = android.support.v4.graphics.drawable.DrawableCompat.wrap(drawable);
		android.support.v4.graphics.drawable.DrawableCompat.setTint(drawable, context.getResources().getColor(color));
		menuItem.setIcon(drawable);
		if (alpha > 0) {
			drawable.setAlpha(alpha);
		}
	}

	@SuppressLint("NewApi")
	public static void tintOverflowButton(Activity activity, int color, int alpha) {
		ImageButton overflow = findOverflowButton(activity);
		if (overflow != null) {
			overflow.setColorFilter(color);
			if (alpha > 0) {
				// setImageAlpha exists from Jelly Bean on; older versions use the ImageView
				// setAlpha(int).
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					overflow.setImageAlpha(alpha);
				} else {
					overflow.setAlpha(alpha);
				}
			}
		}
	}

	/**
	 * Depth-first search for a child whose class simple name is OverflowMenuButton. With no group
	 * given it starts at the view with the framework id action_bar, or at the root view if that id
	 * is unknown, and it returns null when nothing matches.
	 */
	private static ImageButton findOverflowButton(Activity activity, ViewGroup... viewGroup) {
		ViewGroup parent;
		if (viewGroup == null || viewGroup.length == 0) {
			int id = activity.getResources().getIdentifier("action_bar", "id", "android");
			if (id != 0) {
				parent = (ViewGroup) activity.findViewById(id);
			} else {
				parent = (ViewGroup) activity.findViewById(android.R.id.content).getRootView();
			}
		} else {
			parent = viewGroup[0];
		}

		final int childCount = parent.getChildCount();
		ImageButton overflow = null;
		for (int i = 0; i < childCount; i++) {
			View child = parent.getChildAt(i);
			if (child instanceof ImageButton) {
				if (child.getClass().getSimpleName().equals("OverflowMenuButton")) {
					overflow = (ImageButton) child;
				}
			} else if (child instanceof ViewGroup) {
				overflow = findOverflowButton(activity, (ViewGroup) child);
			}
			if (overflow != null) {
				break;
			}
		}
		return overflow;
	}
}
