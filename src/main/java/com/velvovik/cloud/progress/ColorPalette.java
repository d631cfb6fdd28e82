/*
 * Supplies four parallel six-entry lists for the favorite-color choices: color names, default
 * favorite names, plain circle drawables and selected circle drawables, each in the order red,
 * orange, yellow, green, blue, purple. Order is the only link between the lists, so an index
 * picked in one selects the matching entry in the others; for example, index 3 is green in all
 * four. Adding or moving a color means changing all four methods together. Each call builds a new
 * list, and the two string lists are read from the given context's resources.
 */
package com.velvovik.cloud.progress;

import android.content.Context;

import com.velvovik.cloud.R;

import java.util.ArrayList;

public class ColorPalette {

    /**
     * The names are resolved through the context's resources, so the text follows the context's
     * current locale.
     */
    public static ArrayList<String> getColorNames(Context context) {
        ArrayList<String> colorNames = new ArrayList<>();
        colorNames.add(context.getResources().getString(R.string.fav_color_red));
        colorNames.add(context.getResources().getString(R.string.fav_color_orange));
        colorNames.add(context.getResources().getString(R.string.fav_color_yellow));
        colorNames.add(context.getResources().getString(R.string.fav_color_green));
        colorNames.add(context.getResources().getString(R.string.fav_color_blue));
        colorNames.add(context.getResources().getString(R.string.fav_color_purple));
        return colorNames;
    }

    /**
     * Index i here is the default favorite name for the color at index i of getColorNames.
     */
    public static ArrayList<String> getFavoriteNames(Context context) {
        ArrayList<String> favoriteNames = new ArrayList<>();
        favoriteNames.add(context.getResources().getString(R.string.yk_user_default_favorite_name_red));
        favoriteNames.add(context.getResources().getString(R.string.yk_user_default_favorite_name_orange));
        favoriteNames.add(context.getResources().getString(R.string.yk_user_default_favorite_name_yellow));
        favoriteNames.add(context.getResources().getString(R.string.yk_user_default_favorite_name_green));
        favoriteNames.add(context.getResources().getString(R.string.yk_user_default_favorite_name_blue));
        favoriteNames.add(context.getResources().getString(R.string.yk_user_default_favorite_name_purple));
        return favoriteNames;
    }

    /**
     * Returns resource ids rather than loaded images, so no context is needed. Index i pairs with
     * index i of getSelectedColorDrawables as the unselected and selected look of one color.
     */
    public static ArrayList<Integer> getColorDrawables() {
        ArrayList<Integer> drawables = new ArrayList<>();
        drawables.add(R.drawable.circle_red);
        drawables.add(R.drawable.circle_orange);
        drawables.add(R.drawable.circle_yellow);
        drawables.add(R.drawable.circle_green);
        drawables.add(R.drawable.circle_blue);
        drawables.add(R.drawable.circle_purple);
        return drawables;
    }

    public static ArrayList<Integer> getSelectedColorDrawables() {
        ArrayList<Integer> drawables = new ArrayList<>();
        drawables.add(R.drawable.circle_red_selected);
        drawables.add(R.drawable.circle_orange_selected);
        drawables.add(R.drawable.circle_yellow_selected);
        drawables.add(R.drawable.circle_green_selected);
        drawables.add(R.drawable.circle_blue_selected);
        drawables.add(R.drawable.circle_purple_selected);
        return drawables;
    }

}
