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
 * Second page of the introduction screens; refresh is only run when the host calls it, as on
 * the fourth page.
 */
public class LeaderSecondFragment extends SettingBaseFragment {

    /**
     * These views are typed as View because only startAnimation is called on them. They stay null
     * until onCreateView has run bindViews.
     */
    private View textImage;
    private View comImage;
    private View lineImage;
    private View padImage;
    private View phoneImage;
    private View wordImage;
    private View largeImage;
    private View middleImage;
    private View smallImage;
    private View picImage;
    private View pdfImage;
    private View pageIndex;
    private TextView jumpButton;
    private TextView copyrightText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Binding here is what lets refresh work. Calling refresh before this view exists would
        // hit null fields.
        View v = inflater.inflate(R.layout.yk_fragment_app_leader_second, null);
        bindViews(v);
        return v;
    }

    private void bindViews(View v) {
        textImage = v.findViewById(R.id.app_leader_second_img_text);
        comImage = v.findViewById(R.id.app_leader_second_img_com);
        lineImage = v.findViewById(R.id.app_leader_second_img_line);
        padImage = v.findViewById(R.id.app_leader_second_img_pad);
        phoneImage = v.findViewById(R.id.app_leader_second_img_phone);
        wordImage = v.findViewById(R.id.app_leader_second_img_word);
        largeImage = v.findViewById(R.id.app_leader_second_img_large);
        middleImage = v.findViewById(R.id.app_leader_second_img_middle);
        smallImage = v.findViewById(R.id.app_leader_second_img_small);
        picImage = v.findViewById(R.id.app_leader_second_img_pic);
        pdfImage = v.findViewById(R.id.app_leader_second_img_pdf);
        pageIndex = v.findViewById(R.id.app_leader_second_index);
        jumpButton = (TextView) v.findViewById(R.id.app_leader_second_jump_tv);
        copyrightText = (TextView) v.findViewById(R.id.app_leader_copyright_tv);

        // This is the same exit as the other pages: the host activity is passed to
        // finishWithResult.
        jumpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishWithResult(getActivity());
            }
        });
        setCopyrightText(copyrightText);
    }

    @Override
    public void refresh() {
        //yk_anim_second_leader_left_in  用来设置   comImage以及lineImage，textImage的动画
        Animation animLeft = AnimationUtils.loadAnimation(getActivity(), R.anim.yk_anim_second_leader_left_in);
        // comImage, lineImage and textImage share this one Animation instance, so they run in
        // step.
        comImage.startAnimation(animLeft);
        lineImage.startAnimation(animLeft);
        textImage.startAnimation(animLeft);

        //yk_anim_second_leader_rotate_fast largeImage
        Animation rotateFastAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.yk_anim_second_leader_rotate_fast);
        // The large image takes the fast rotate resource on its own. The middle and small images
        // share the slow one further down.
        largeImage.startAnimation(rotateFastAnim);

        // yk_anim_second_leader_pic picImage
        Animation picAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.yk_anim_second_leader_pic);
        // The pic and pdf images each load their own resource, so their timing is independent of
        // the rest.
        picImage.startAnimation(picAnim);

        // yk_anim_second_leader_pdf pdfImage
        Animation pdfAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.yk_anim_second_leader_pdf);
        pdfImage.startAnimation(pdfAnim);

        // yk_anim_second_leader_rotate_slow	middleImage,smallImage
        Animation rotateSlowAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.yk_anim_second_leader_rotate_slow);
        middleImage.startAnimation(rotateSlowAnim);
        smallImage.startAnimation(rotateSlowAnim);

        // yk_anim_leader_bottom_index
        Animation indexAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.yk_anim_leader_bottom_index);
        // The index animation is reloaded on each refresh, so it replays every time the host shows
        // this page.
        pageIndex.startAnimation(indexAnim);
    }
}
