/*
 * Builds the fourth introduction page. onCreateView inflates its layout, and bindViews looks up
 * the decorative images, the page index and two buttons. refresh loads six animation resources and
 * starts them on those views. The skip label and the begin button both call finishWithResult with
 * the host activity, so either one leaves the pages the same way. Views that only animate are kept
 * as plain View. The text and button views are cast because they need listeners or text.
 */
package com.velvovik.cloud.fragmentitem;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import com.velvovik.cloud.R;

public class LeaderFourthFragment extends SettingBaseFragment {

    /**
     * These decorative views only receive startAnimation. Each stays null until bindViews runs
     * from onCreateView.
     */
    private View textImage;
    private View phoneLeft;
    private View phoneRight;
    private View lineImage;
    private View smallHead;
    private View bigHead;
    private View whiteLineOne;
    private View whiteLineTwo;
    private View blueLineOne;
    private View blueLineTwo;
    private View blueLineThree;
    private View blueLineFour;
    private View pointOne;
    private View pointTwo;
    private View pointThree;
    private View pageIndex;
    private TextView copyrightText;
    private TextView jumpButton;
    private Button beginButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // bindViews has to run before the view is returned, because refresh reads every field it
        // fills and would fail on a null field if called first.
        View v = inflater.inflate(R.layout.yk_fragment_app_leader_fourth, null);
        bindViews(v);

        return v;
    }

    private void bindViews(View v) {
        textImage = v.findViewById(R.id.app_leader_fourth_img_text);
        phoneLeft = v.findViewById(R.id.app_leader_fourth_img_phone_left);
        phoneRight = v.findViewById(R.id.app_leader_fourth_img_phone_right);
        lineImage = v.findViewById(R.id.app_leader_fourth_img_line);
        smallHead = v.findViewById(R.id.app_leader_fourth_img_small_head);
        bigHead = v.findViewById(R.id.app_leader_fourth_img_big_head);
        whiteLineOne = v.findViewById(R.id.app_leader_fourth_img_whiteline_one);
        whiteLineTwo = v.findViewById(R.id.app_leader_fourth_img_whiteline_two);
        blueLineOne = v.findViewById(R.id.app_leader_fourth_img_blueline_one);
        blueLineTwo = v.findViewById(R.id.app_leader_fourth_img_blueline_two);
        blueLineThree = v.findViewById(R.id.app_leader_fourth_img_blueline_three);
        blueLineFour = v.findViewById(R.id.app_leader_fourth_img_blueline_four);
        pointOne = v.findViewById(R.id.app_leader_fourth_img_point_one);
        pointTwo = v.findViewById(R.id.app_leader_fourth_img_point_two);
        pointThree = v.findViewById(R.id.app_leader_fourth_img_point_three);
        pageIndex = v.findViewById(R.id.app_leader_fourth_index);
        jumpButton = (TextView) v.findViewById(R.id.app_leader_fourth_jump_tv);
        copyrightText = (TextView) v.findViewById(R.id.app_leader_copyright_tv);

        jumpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishWithResult(getActivity());
            }
        });
        // The begin button runs the same finishWithResult call as the skip label, so the page
        // offers two ways out with one effect.
        beginButton = (Button) v.findViewById(R.id.app_leader_yunku_begin_btn);
        beginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finishWithResult(getActivity());
            }
        });

        setCopyrightText(copyrightText);
    }

    /**
     * Unlike the first page, this page never calls refresh on its own, so whatever hosts the
     * pages has to call it when this page is shown.
     */
    @Override
    public void refresh() {
        //yk_anim_third_leader_left_in   用来设置textImage,phoneRight,lineImage,beginButton的动画
        Animation leftInAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.yk_anim_third_leader_left_in);
        // One Animation instance is shared by these four views, so they run in step. The resource
        // is the one named for the third page and is reused here.
        textImage.startAnimation(leftInAnim);
        phoneRight.startAnimation(leftInAnim);
        lineImage.startAnimation(leftInAnim);
        beginButton.startAnimation(leftInAnim);

        // yk_anim_fourth_leader_left_phone   phoneLeft
        Animation leftPhoneAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.yk_anim_fourth_leader_left_phone);
        phoneLeft.startAnimation(leftPhoneAnim);

        // yk_anim_fourth_leader_head   smallHead,bigHead
        Animation headAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.yk_anim_fourth_leader_head);
        // Both heads share one instance, so they run with identical timing.
        smallHead.startAnimation(headAnim);
        bigHead.startAnimation(headAnim);

        //yk_anim_fourth_leader_alpha_fast whiteLineOne,blueLineOne
        Animation alphaFastAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.yk_anim_fourth_leader_alpha_fast);
        // The lines are split between the fast and slow fade resources. Each group shares one
        // Animation instance and runs in step.
        whiteLineOne.startAnimation(alphaFastAnim);
        blueLineOne.startAnimation(alphaFastAnim);

        // yk_anim_fourth_leader_alpha_slow whiteLineTwo		    blueLineTwo,blueLineThree,blueLineFour,pointOne,pointTwo,pointThree
        Animation alphaSlowAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.yk_anim_fourth_leader_alpha_slow);
        whiteLineTwo.startAnimation(alphaSlowAnim);
        blueLineTwo.startAnimation(alphaSlowAnim);
        blueLineThree.startAnimation(alphaSlowAnim);
        blueLineFour.startAnimation(alphaSlowAnim);
        pointOne.startAnimation(alphaSlowAnim);
        pointTwo.startAnimation(alphaSlowAnim);
        pointThree.startAnimation(alphaSlowAnim);

        // yk_anim_leader_bottom_index
        Animation indexAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.yk_anim_leader_bottom_index);
        // The page index uses the same resource as the first and second pages, loaded fresh on
        // every refresh.
        pageIndex.startAnimation(indexAnim);
    }

}
