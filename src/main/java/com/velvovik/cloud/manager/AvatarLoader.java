/*
 * Shows an avatar in an ImageView for any ImageSource, using the shared Picasso instance for every
 * load. Dialog sources are matched on their type string to fixed drawables, except private
 * dialogs, which become a MemberItem for the other participant and go to loadMemberAvatar.
 * Library, file and system sources go through loadAvatarByType, which loads the URL with a
 * type-specific fallback drawable. Member sources go through loadMemberAvatar, which can bypass
 * Picasso's memory cache.
 */
package com.velvovik.cloud.manager;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.Dialog2;
import com.velvovik.cloud.data.MemberItem;
import com.velvovik.cloud.util.CloudApi;
import com.velvovik.library.data.ImageSource;
import com.velvovik.library.util.TextFormatter;
import com.velvovik.library.views.AvatarTransformation;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;

public class AvatarLoader {

    /**
     * Holder idiom: INSTANCE is created on the first getInstance call, and the JVM's class
     * initialisation gives a single instance even when several threads make that first call at
     * once.
     */
    private static class SingletonHolder {
        private static final AvatarLoader INSTANCE = new AvatarLoader();
    }

    public static AvatarLoader getInstance() {
        return AvatarLoader.SingletonHolder.INSTANCE;
    }

    /**
     *组织/文件/用户头像加载处理
     */
    public void loadAvatar(Context context, ImageSource imageSource, View view) {

        // A null source leaves the view showing whatever it had, and nothing is loaded.
        if (imageSource == null){
            return;
        }

        if (imageSource.getAvatarType().equals(ImageSource.AvatarType.DIALOG)){
            // A DIALOG avatar type is expected to come from a Dialog2, since any other class fails
            // this cast with ClassCastException. The view is likewise cast to ImageView in every
            // branch.
            Dialog2 dialog = (Dialog2) imageSource;
            if (dialog.getType().equals("sys")) {
                Picasso.get().load(R.drawable.yk_dialog_ic_sys).into((ImageView) view);
            } else if (dialog.getType().equals("notice")) {
                Picasso.get().load(R.drawable.yk_dialog_ic_notice).into((ImageView) view);
            } else if (dialog.getType().equals("link")) {
                Picasso.get().load(R.drawable.yk_dialog_ic_link).into((ImageView) view);
            } else if (dialog.getType().equals("remind")) {
                Picasso.get().load(R.drawable.yk_dialog_ic_remind).into((ImageView) view);
            } else if (dialog.getType().equals("private")) {

                // The creator field holds two member ids joined by "&". For "12&34" with current
                // member 34, the loop picks 12, the first entry that differs from the current
                // member. For "12&12", a dialog with oneself, the else branch uses 12.
                String[] creators = dialog.getCreator().split("&");
                int memberId = 0;
                if (!creators[0].equals(creators[1])) {
                    for (String _creator : creators) {
                        if (Integer.parseInt(_creator) != CloudApi.getInstance().getMemberId()) {
                            memberId = Integer.parseInt(_creator);
                            break;
                        }
                    }
                } else {
                    memberId = Integer.parseInt(creators[0]);
                }

                // Only id, name and entId are filled in, and loadMemberAvatar reads nothing but
                // the avatar URL from this item.
                MemberItem memberItem = new MemberItem();
                memberItem.setMemberId(memberId);
                memberItem.setName(dialog.getName());
                memberItem.setEntId(dialog.getEntId());
                loadMemberAvatar(context, memberItem, (ImageView)view);

            } else {
                // Any unrecognised dialog type falls back to the default cloud icon.
                Picasso.get().load(R.drawable.ic_cloud_default).into((ImageView) view);
            }
        } else {
            // Any other type is not handled in this switch, so such sources leave the
            // view unchanged.
            switch (imageSource.getAvatarType()){
                case LIBRARY:
                case FILE:
                case SYS:
                    loadAvatarByType(context, imageSource.getAvatarType(), imageSource.getAvatarUrl(), (ImageView) view);
                    break;
                case MEMBER:
                    loadMemberAvatar(context, imageSource, (ImageView) view);
                    break;
            }
        }
    }

    /**
     * For each of the three handled types, a non-empty URL loads with that type's drawable as
     * placeholder and error image. An empty or null URL shows the drawable directly. Only LIBRARY
     * images get the AvatarTransformation, and any other type leaves the view untouched.
     */
    public void loadAvatarByType(Context context, ImageSource.AvatarType avatarType, String url, ImageView imageView){

        if (avatarType.equals(ImageSource.AvatarType.LIBRARY)){// 资料库头像
            if (!TextUtils.isEmpty(url)){
                Picasso.get().load(url).placeholder(R.drawable.ic_cloud_default).error(R.drawable.ic_cloud_default)
                    .transform(new AvatarTransformation(context)).into(imageView);
            } else {
                Picasso.get().load(R.drawable.ic_cloud_default).into(imageView);
            }
        } else if (avatarType.equals(ImageSource.AvatarType.FILE)) {// 文件头像
            if (!TextUtils.isEmpty(url)){
                Picasso.get().load(url).placeholder(R.drawable.ic_image).error(R.drawable.ic_image).into(imageView);
            } else {
                Picasso.get().load(R.drawable.ic_image).into(imageView);
            }
        } else if (avatarType.equals(ImageSource.AvatarType.SYS)){// 动态系统头像
            if (!TextUtils.isEmpty(url)){
                Picasso.get().load(url).placeholder(R.drawable.yk_dialog_message_sys_img_holder).error(R.drawable.yk_dialog_message_sys_img_holder).into(imageView);
            } else {
                Picasso.get().load(R.drawable.yk_dialog_message_sys_img_holder).into(imageView);
            }
        }
    }

    public void loadMemberAvatar(Context context, ImageSource memberAvatar, ImageView imageView){
        // With the avatar cache disabled, MemoryPolicy.NO_CACHE makes Picasso skip reading and
        // storing its memory cache, so a changed avatar at the same URL is fetched again. Both
        // paths use the person drawable as placeholder and error image.
        if (TextFormatter.isAvatarCacheDisabled()) {
            Picasso.get().load(memberAvatar.getAvatarUrl()).placeholder(R.drawable.person)
                    .memoryPolicy(MemoryPolicy.NO_CACHE).error(R.drawable.person).transform(new AvatarTransformation(context)).into(imageView);
        } else {
            Picasso.get().load(memberAvatar.getAvatarUrl()).placeholder(R.drawable.person)
                    .error(R.drawable.person).transform(new AvatarTransformation(context)).into(imageView);
        }
    }
}
