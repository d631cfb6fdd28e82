package com.velvovik.cloud.fragmentitem;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvovik.cloud.R;

public class LeaderFirstFragment extends SettingBaseFragment {

    private ImageView firstLogo;
    private ImageView firstHand;
    private ImageView firstIndex;
    private TextView copyrightText;

    private TextView jumpButton;

    @Override
    public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle savedInstanceState) {
        // bindViews must run before the view is returned, because refresh uses the fields it
        // fills.
        View v = layoutinflater.inflate(R.layout.yk_fragment_app_leader_first, null);
        bindViews(v);
        return v;
    }


    private void bindViews(View v) {
        firstLogo = (ImageView) v.findViewById(R.id.app_leader_first_img_4);
        firstHand = (ImageView) v.findViewById(R.id.app_leader_first_img_5);
        firstIndex = (ImageView) v.findViewById(R.id.app_leader_first_index);
        jumpButton = (TextView) v.findViewById(R.id.app_leader_first_jump_tv);
        copyrightText = (TextView) v.findViewById(R.id.app_leader_copyright_tv);

        // The skip label passes the host activity to the base class's finishWithResult, the same
        // exit the other pages use.
        jumpButton.setOnClickListener(

                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        finishWithResult(getActivity());
                    }
                }
        );
        setCopyrightText(copyrightText);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This runs after onCreateView, so every view refresh touches is already bound.
        refresh();
    }

    /**
     * Each view gets a freshly loaded Animation, so a later call from the host replays all three
     * from the start.
     */
    @Override
    public void refresh() {
        // yk_anim_first_leader_logo
        Animation logoAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.yk_anim_first_leader_logo);
        firstLogo.startAnimation(logoAnim);
        // yk_anim_first_leader_hand
        Animation handAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.yk_anim_first_leader_hand);
        firstHand.startAnimation(handAnim);
        // yk_anim_leader_bottom_index
        Animation indexAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.yk_anim_leader_bottom_index);
        firstIndex.startAnimation(indexAnim);
    }

}
