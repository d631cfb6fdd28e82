/*
 * Inflates one screen's layout, binds its views and the jump text, and plays entrance animations
 * on those views when refresh() is called. The view fields are set only in initViews, which
 * onCreateView runs, so refresh() must come after onCreateView. Otherwise its startAnimation
 * calls reach null fields. Tapping the jump text passes the host activity to finishWithResult from
 * the base fragment.
 */
package com.velvovik.cloud.fragmentitem;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.velvovik.cloud.R;

/**
 * 新手引导 第三页
 */
public class ActivityLogFragment extends SettingBaseFragment {

    /**
     * Views that refresh() animates; they are looked up once in initViews and stay null until
     * then.
     */
    private View imgText, phoneLeft, phoneRight, line, word, pic, whiteLong, whiteShort, blueLong, blueShort, index;
    private TextView jumpTv;
    private TextView copyrightTv;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflating with a null root returns the view unattached, and the fragment framework adds
        // it to the container.
        View view = inflater.inflate(R.layout.yk_fragment_app_leader_third, null);

        initViews(view);
        return view;
    }

    private void initViews(View view) {
        imgText = view.findViewById(R.id.app_leader_third_img_text);
        phoneLeft = view.findViewById(R.id.app_leader_third_img_phone_left);
        phoneRight = view.findViewById(R.id.app_leader_third_img_phone_right);
        line = view.findViewById(R.id.app_leader_third_img_line);
        word = view.findViewById(R.id.app_leader_third_img_word);
        pic = view.findViewById(R.id.app_leader_third_img_pic);
        whiteLong = view.findViewById(R.id.app_leader_third_img_white_long);
        whiteShort = view.findViewById(R.id.app_leader_third_img_white_short);
        blueLong = view.findViewById(R.id.app_leader_third_img_blue_long);
        blueShort = view.findViewById(R.id.app_leader_third_img_blue_short);
        index = view.findViewById(R.id.app_leader_third_index);
        jumpTv = (TextView) view.findViewById(R.id.app_leader_third_jump_tv);
        copyrightTv = (TextView) view.findViewById(R.id.app_leader_copyright_tv);

        jumpTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getActivity() is read at click time, so it is null if the fragment has already
                // been detached by then.
                finishWithResult(getActivity());
            }
        });

        setCopyrightText(copyrightTv);
    }

    @Override
    public void refresh() {
        // Each Animation is loaded once and started on several views, so the views in a group
        // share one timeline and move in step, while each group follows its own animation
        // resource.
        Animation slowAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.yk_anim_third_leader_left_in);
        imgText.startAnimation(slowAnim);
        phoneRight.startAnimation(slowAnim);
        line.startAnimation(slowAnim);

        Animation quickAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.yk_anim_third_leader_left_phone);
        phoneLeft.startAnimation(quickAnim);

        Animation longWordAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.yk_anim_third_leader_word);
        word.startAnimation(longWordAnim);
        pic.startAnimation(longWordAnim);

        Animation longMsgAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.yk_anim_third_leader_message);
        whiteLong.startAnimation(longMsgAnim);

        Animation shortAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.yk_anim_third_leader_message_slow);
        whiteShort.startAnimation(shortAnim);
        blueLong.startAnimation(shortAnim);
        blueShort.startAnimation(shortAnim);

        Animation bottomAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.yk_anim_leader_bottom_index);
        index.startAnimation(bottomAnim);
    }

}
