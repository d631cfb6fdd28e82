/*
 * Controls a placeholder panel shown when a screen has nothing to list, choosing an icon, a title
 * and a description for each EmptyType. bind must run first: it finds the panel and its three
 * child views inside a given layout, hides the panel and keeps the Context. Until bind has run,
 * hide and show do nothing. loadExpiredState reads an enterprise record from MountDataBaseManager
 * to set the expired state and the product name, which the two expired layouts insert into their
 * titles. It should therefore run before show is called for those types.
 */
package com.velvovik.cloud.helper;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.EnterpriseInfo;
import com.velvovik.cloud.manager.MountDataBaseManager;

public class EmptyView {

    /**
     * Some cases share a drawable: FILE_LIBRARY, FILE_FAVOR and FILE_LAST_VISIT use one icon,
     * NO_INTERNET and STORAGE_ETHERNET use another, and DIALOG_SYSTEM reuses the trial-expired
     * icon. Only their texts tell them apart.
     */
    public enum EmptyType {
        FILE_LIBRARY,
        FILE_FOLDER,
        FILE_FAVOR,            //收藏夹
        CONTACT_MEMBER,
        DIALOG_SYSTEM,
        DIALOG_LINK,
        EXPIRED_PRODUCT,
        EXPIRED_TRIAL,
        NO_INTERNET,
        STORAGE_ETHERNET,
        FILE_LAST_VISIT,         //最近访问
    }


    /**
     * Holds the outcome of loadExpiredState, which callers read through getExpiredState. The value
     * is NO_EXPIRED until loadExpiredState runs.
     */
    public enum ExpiredState {
        NO_EXPIRED,
        PRODUCT_EXPIRED,
        TRAIL_EXPIRED,
    }

    private Context context;
    private View rootView;
    private ImageView bgImage;
    private TextView titleText;
    private TextView descText;
    private ExpiredState expiredState = ExpiredState.NO_EXPIRED;
    /**
     * Stays empty until loadExpiredState runs, so an expired title shown before then gets an empty
     * name in its format slot.
     */
    private String productName = "";

    public ExpiredState getExpiredState() {
        return expiredState;
    }

    public void hide() {
        if (rootView != null) {
            rootView.setVisibility(View.GONE);
        }
    }

    /**
     * The layout must contain a view with id empty_view_rl, and the three children are looked up
     * under it rather than under view. If it is missing, findViewById returns null and the
     * setVisibility call throws.
     */
    public void bind(View view, Context context) {
        rootView = view.findViewById(R.id.empty_view_rl);
        rootView.setVisibility(View.GONE);
        bgImage = (ImageView) rootView.findViewById(R.id.empty_view_bg_iv);
        titleText = (TextView) rootView.findViewById(R.id.empty_view_title_tv);
        descText = (TextView) rootView.findViewById(R.id.empty_view_description_tv);
        this.context = context;
    }

    public void loadExpiredState(int entId) {
        EnterpriseInfo enterpriseInfo = MountDataBaseManager.getInstance().getEntById(entId);
        // Both flags are stored as ints where 1 means set; any other value counts as false.
        boolean isTrial = enterpriseInfo.getTrial() == 1;
        boolean isProductExpired = enterpriseInfo.getIsExpired() == 1;
        productName = enterpriseInfo.getEntName();

        // Only the expired flag decides whether the state leaves NO_EXPIRED. The trial flag then
        // picks between the two expired values.
        if (isProductExpired) {
            expiredState = isTrial ? ExpiredState.PRODUCT_EXPIRED : ExpiredState.TRAIL_EXPIRED;
        } else {
            expiredState = ExpiredState.NO_EXPIRED;
        }
    }

    public void show(EmptyType type) {
        if (rootView == null) {
            return;
        }

        // The panel is made visible before its content is set. Every EmptyType constant has a case
        // below; a new constant added without one would show the panel with whatever content it
        // held last.
        rootView.setVisibility(View.VISIBLE);
        switch (type) {
            case NO_INTERNET:
                bgImage.setImageResource(R.drawable.yk_empty_view_ic_internet);
                titleText.setText(R.string.yk_internet_empty_view_text);
                descText.setText(R.string.yk_internet_empty_view_tip);
                break;
            case CONTACT_MEMBER:
                bgImage.setImageResource(R.drawable.yk_empty_view_ic_contact);
                titleText.setText(R.string.yk_contact_empty_view_text);
                descText.setText(R.string.yk_contact_empty_view_tip);
                break;
            case FILE_FOLDER:
                bgImage.setImageResource(R.drawable.yk_empty_view_ic_folder);
                titleText.setText(R.string.yk_folder_empty_view_text);
                descText.setText(R.string.yk_folder_empty_view_tip);
                break;
            case FILE_LIBRARY:
                bgImage.setImageResource(R.drawable.yk_empty_view_ic_collect);
                titleText.setText(R.string.yk_library_empty_view_text);
                descText.setText(R.string.yk_library_empty_view_tip);
                break;
            case FILE_FAVOR:
                bgImage.setImageResource(R.drawable.yk_empty_view_ic_collect);
                titleText.setText(R.string.yk_collect_empty_view_text);
                descText.setText(R.string.yk_collect_empty_view_tip);
                break;
            case EXPIRED_PRODUCT:
                bgImage.setImageResource(R.drawable.yk_empty_view_ic_product_expired);
                // The title is formatted with productName from loadExpiredState, using the Context
                // saved by bind. The description text is fixed.
                titleText.setText(context.getString(R.string.yk_product_expired_empty_view_text, productName));
                descText.setText(R.string.yk_product_expired_empty_view_tip);
                break;
            case EXPIRED_TRIAL:
                bgImage.setImageResource(R.drawable.yk_empty_view_ic_trial_expired);
                titleText.setText(context.getString(R.string.yk_trial_expired_empty_view_text, productName));
                descText.setText(R.string.yk_trial_expired_empty_view_tip);
                break;
            case DIALOG_LINK:
                bgImage.setImageResource(R.drawable.yk_empty_view_ic_link);
                titleText.setText(R.string.yk_link_empty_view_text);
                descText.setText(R.string.yk_link_empty_view_tip);
                break;
            case DIALOG_SYSTEM:
                bgImage.setImageResource(R.drawable.yk_empty_view_ic_trial_expired);
                titleText.setText(R.string.yk_system_empty_view_text);
                descText.setText(R.string.yk_system_empty_view_tip);
                break;
            case STORAGE_ETHERNET:
                bgImage.setImageResource(R.drawable.yk_empty_view_ic_internet);
                titleText.setText(R.string.yk_library_storage_ethernet_title);
                descText.setText(R.string.yk_library_storage_ethernet_des);
                break;
            case FILE_LAST_VISIT:
                bgImage.setImageResource(R.drawable.yk_empty_view_ic_collect);
                titleText.setText(R.string.yk_last_visit_empty_view_text);
                descText.setText(R.string.yk_last_visit_empty_view_tip);
                break;
        }
    }
}
