package com.velvovik.cloud.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.MemberItem;
import com.velvovik.cloud.manager.AvatarLoader;
import com.velvovik.library.views.AvatarTransformation;
import com.squareup.picasso.Picasso;

/**
 * A round avatar with a spinner over it, shown while a new avatar is being uploaded or the
 * account is being read again.
 */
public class LoadingAvatarView extends FrameLayout {

    private ImageView avatarImage;
    private ProgressBar progressBar;

    public LoadingAvatarView(Context context) {
        super(context);
        init(context);
    }

    public LoadingAvatarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public LoadingAvatarView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        avatarImage = new ImageView(context);
        avatarImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        avatarImage.setImageResource(R.drawable.person);
        addView(avatarImage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
        progressBar.setVisibility(View.GONE);
        addView(progressBar, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /**
     * Shows or hides the spinner over the avatar.
     */
    public void setLoading(boolean loading) {
        progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
    }

    /**
     * Loads the member's avatar from the server.
     */
    public void loadAvatar(int memberId, String name) {
        MemberItem member = new MemberItem();
        member.setMemberId(memberId);
        member.setName(name);
        AvatarLoader.getInstance().loadMemberAvatar(getContext(), member, avatarImage);
    }

    /**
     * Loads the avatar at the url, made round; an empty url shows the default avatar.
     */
    public void loadAvatar(String url) {
        if (TextUtils.isEmpty(url)) {
            avatarImage.setImageResource(R.drawable.person);
            return;
        }
        Picasso.get().load(url).placeholder(R.drawable.person).error(R.drawable.person)
                .transform(new AvatarTransformation(getContext())).into(avatarImage);
    }

    /**
     * Shows a bitmap already in hand, such as the avatar just uploaded.
     */
    public void setAvatarBitmap(Bitmap bitmap) {
        avatarImage.setImageBitmap(bitmap);
    }
}
