/*
 * Detail screen for files that have no preview. It shows the file-type icon and a bottom action
 * bar, and its showPreview does nothing. In detail mode the preview button is greyed out and made
 * unclickable. Outside detail mode the info view, the action bar and the progress bar are hidden.
 * The sliding panel's state sets panelCollapsed, and that flag decides whether the options menu
 * shows the function button.
 */
package com.velvovik.cloud.fragmentitem;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.listener.OnPreviewListener;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

public class OtherFileDetailFragment extends PreviewFragment implements
        View.OnClickListener, OnPreviewListener {

    private TextView unsupportedPreviewTv;
    private ImageView fileTypeIcon;

    private View bottomActionView;
    private boolean panelCollapsed = true;

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // Without this call onCreateOptionsMenu would not be called for this fragment.
        setHasOptionsMenu(true);
        View rootView = layoutInflater.inflate(R.layout.yk_fragment_other_file_detail_view, null);
        bindViews(rootView);
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Detail mode removes the click listener so the greyed-out preview button cannot start a
        // preview. Other modes mark the panel as expanded, so the function button shows, and hide
        // the info view, the action bar and the progress bar.
        if (isDetailMode){
            previewIcon.setImageDrawable(getResources().getDrawable(R.drawable.icon_preview_disable));
            previewText.setTextColor(getResources().getColor(R.color.color_9));
            previewLayout.setOnClickListener(null);
            detailProgressLayout.setVisibility(View.GONE);
        }else {
            panelCollapsed = false;
            infoView.setVisibility(View.INVISIBLE);
            bottomActionView.setVisibility(View.GONE);
            convertProgress.setVisibility(View.GONE);
        }

        // Files over the size limit also have their content area hidden through the base class.
        if(tooLarge){
            hideContent();
        }

        showFileTypeIcon();
    }

    private void showFileTypeIcon(){
        fileTypeIcon.setImageResource(fileData.getIconRes(getActivity()));
    }

    private void bindViews(View rootView){
        fileTypeIcon = (ImageView) rootView.findViewById(R.id.file_type_iv);
        bottomActionView = rootView.findViewById(R.id.file_detail_action_bottom_ll);
        unsupportedPreviewTv = (TextView) rootView.findViewById(R.id.file_unsupported_preview_tv);
    }

    @Override
    protected long getSizeLimit() {
        // 104857600 bytes is 100 × 1024 × 1024, a limit of 100 MiB.
        return 104857600L;
    }

    @Override
    protected void showPreview() {

    }

    @Override
    public void onClick(View view) {
        super.onClick(view);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.yk_menu_other_filetype, menu);

        // The function button is shown only while the panel is expanded.
        if (panelCollapsed){
            menu.findItem(R.id.menu_btn_function).setVisible(false);
        }else {
            menu.findItem(R.id.menu_btn_function).setVisible(true);
        }

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        handleMenuItem(item);

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPanelStateChanged(SlidingUpPanelLayout.PanelState state) {
        // Collapsing fades the bottom bar in and expanding fades it out. The menu is rebuilt each
        // time so the function button follows panelCollapsed.
        if (state == SlidingUpPanelLayout.PanelState.COLLAPSED){
            bottomActionView.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_in));
            bottomActionView.setVisibility(View.VISIBLE);

            panelCollapsed = true;
            getActivity().supportInvalidateOptionsMenu();
        }else if (state == SlidingUpPanelLayout.PanelState.EXPANDED){
            bottomActionView.setAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.fade_out));
            bottomActionView.setVisibility(View.INVISIBLE);

            panelCollapsed = false;
            getActivity().supportInvalidateOptionsMenu();
        }
    }
}
