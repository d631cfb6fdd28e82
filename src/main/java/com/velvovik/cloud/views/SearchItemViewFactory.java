/*
 * Builds one search-result row View at a time for a list with several kinds of rows, chosen by an
 * integer index, from a data object of the matching type. Each branch inflates its own layout and
 * fills the views from the object and from lookups in the chat and mount database managers. For
 * most kinds it also highlights the stored keyword in the shown text. The keyword is shared state:
 * set it through the constructor or setKeyword before building rows, since each highlighting call
 * reads it at that moment. Every built row is tagged with its data object.
 */
package com.velvovik.cloud.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.data.EntRoleData;
import com.velvovik.cloud.data.EnterpriseInfo;
import com.velvovik.cloud.data.FileItem2;
import com.velvovik.cloud.data.FileMessageData;
import com.velvovik.cloud.data.GroupData;
import com.velvovik.cloud.data.LibraryMember;
import com.velvovik.cloud.data.Dialog2;
import com.velvovik.cloud.data.DialogMessage;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.data.Permissions;
import com.velvovik.cloud.manager.AvatarLoader;
import com.velvovik.cloud.manager.ChatDataBaseManager;
import com.velvovik.cloud.manager.MountDataBaseManager;
import com.velvovik.cloud.util.CloudUtils;
import com.velvovik.cloud.util.FileTypeUtils;
import com.velvovik.library.image.ImageLoader;
import com.velvovik.library.util.TextFormatter;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class SearchItemViewFactory {
    /**
     * Search term highlighted in names, contents and emails. It stays null until a constructor or
     * setKeyword supplies it, and is then passed on to TextFormatter as it is.
     */
    private String keyword;

    public SearchItemViewFactory() {

    }

    public SearchItemViewFactory(String keyword) {
        this.keyword = keyword;
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
    }

    // Each row's views get an id derived from the row position.
    public View createItemView(Context context, int index, int position, Object object, ImageLoader pictureLoader) {
        // Stays null for any index without a case (6, 9, 12, negatives or anything above 13). The
        // caller then gets null back and no tag is set.
        View view = null;

        LayoutInflater inflater = LayoutInflater.from(context);
        switch (index) {
            case 0:
                FileItem2 fileItem = (FileItem2) object;
                view = inflater.inflate(R.layout.search_file_item, null);
                ImageView picIcon = (ImageView) view.findViewById(R.id.file_item_pic);
                // getIdentifier looks up an id resource by name in the app package; for example,
                // position 3 asks for file_item_pic_3. It yields 0 when no resource of that name
                // is declared.
                picIcon.setId(context.getResources().getIdentifier("file_item_pic_" + position, "id", context.getPackageName()));
                TextView nameTV = (TextView) view.findViewById(R.id.file_item_name);
                nameTV.setId(context.getResources().getIdentifier("file_item_name_" + position, "id", context.getPackageName()));
                TextView lastMemberNameTV = (TextView) view.findViewById(R.id.file_item_lastmembername);
                lastMemberNameTV.setId(context.getResources().getIdentifier("file_item_lastmembername_" + position, "id", context.getPackageName()));
                TextView sizeTV = (TextView) view.findViewById(R.id.file_item_size);
                sizeTV.setId(context.getResources().getIdentifier("file_item_size_" + position, "id", context.getPackageName()));
                TextView dateTV = (TextView) view.findViewById(R.id.file_item_dateline);
                dateTV.setId(context.getResources().getIdentifier("file_item_dateline_" + position, "id", context.getPackageName()));
                // A dir flag of 1 marks a folder, which gets a folder icon and an empty size. Any
                // other item gets its type icon and a formatted size.
                if (fileItem.getDirFlag() == 1) {
                    Permissions permissions = fileItem.getPermission();
                    // A private collection folder gets its own icon. With null permissions the
                    // plain folder icon is used.
                    if (permissions != null && permissions.getCollectionType().equals("private")) {
                        picIcon.setImageResource(R.drawable.yk_ic_collection_folder);
                    } else {
                        picIcon.setImageResource(R.drawable.yk_ic_dir);
                    }
                    sizeTV.setText("");
                } else {
                    picIcon.setImageResource(fileItem.getIconRes(context));
                    if (FileTypeUtils.isDesignFile(fileItem.getFileName())) {
                        // For design files the icon's tag records the format: 2 for ai, 1 for psd,
                        // 0 for any other design type. The preview is then loaded from the
                        // download URL into the same icon. The tag sits on the ImageView, not on
                        // the row, so it does not clash with the row tag set at the end.
                        if (FileTypeUtils.getExtension(fileItem.getFileName()).equals("ai")) {
                            picIcon.setTag(2);
                        } else if (FileTypeUtils.getExtension(fileItem.getFileName()).equals("psd")) {
                            picIcon.setTag(1);
                        } else {
                            picIcon.setTag(0);
                        }
                        pictureLoader.loadImage(fileItem.getDownloadUrl(), picIcon, false);
                    }
                    // A comma is appended after the size. Folders show no size and so no comma.
                    sizeTV.setText(TextFormatter.formatFileSize(context, fileItem.getFileSize()) + ",");
                }
                // When the mount properties say to hide members, the last-editor name is hidden.
                // If the properties are null, the visibility from the layout is kept.
                Permissions mountPermissions = fileItem.getMountInfo().getProperties();
                if (mountPermissions != null) {
                    lastMemberNameTV.setVisibility(mountPermissions.getHideMember() ? View.GONE : View.VISIBLE);
                }
                lastMemberNameTV.setText(fileItem.getLastMemberName());
                // The dateline is scaled by 1000 in long arithmetic before formatting with the
                // yyyy-MM-dd HH:mm pattern. For example, 1700000000 becomes 1700000000000.
                dateTV.setText(TextFormatter.formatDate(fileItem.getLastDateline() * 1000L, "yyyy-MM-dd HH:mm", context));
                nameTV.setText(TextFormatter.highlightKeyword(context, fileItem.getFileName(), keyword, R.color.color_0, R.color.color_blue));
                break;
            case 1:
                DialogMessage dialogMessage = (DialogMessage) object;
                // The message holds only a dialog id, so the dialog is looked up in the chat
                // database for its name and avatar. When the lookup finds nothing, the title is
                // set to an empty string.
                Dialog2 dialog = ChatDataBaseManager.getInstance().getDialog(dialogMessage.getDialogId());
                view = inflater.inflate(R.layout.search_chat_item, null);
                ImageView avatar = (ImageView) view.findViewById(R.id.search_chat_img_iv);
                avatar.setId(context.getResources().getIdentifier("search_chat_chat_img_" + position, "id", context.getPackageName()));
                AvatarLoader.getInstance().loadAvatar(context, dialog, avatar);
                TextView contentTV = (TextView) view.findViewById(R.id.search_chat_last_message_tv);
                contentTV.setId(context.getResources().getIdentifier("search_chat_last_message_" + position, "id", context.getPackageName()));
                TextView titleTV = (TextView) view.findViewById(R.id.search_chat_title_tv);
                titleTV.setId(context.getResources().getIdentifier("search_chat_title_" + position, "id", context.getPackageName()));
                TextView lastDatelineTV = (TextView) view.findViewById(R.id.search_chat_dateline_tv);
                lastDatelineTV.setId(context.getResources().getIdentifier("search_chat_dateline_" + position, "id", context.getPackageName()));
                titleTV.setText(dialog != null ? dialog.getName() : "");
                // The content is first passed through CloudUtils.ellipsizeName together with the
                // keyword. The keyword is then highlighted in the shortened result.
                contentTV.setText(TextFormatter.highlightKeyword(context, CloudUtils.ellipsizeName(keyword, dialogMessage.getContent()), keyword, R.color.color_0, R.color.color_blue));
                // Unlike the file row, the message dateline is handed to formatDateline unscaled.
                lastDatelineTV.setText(TextFormatter.formatDateline(dialogMessage.getDateline(), context));
                break;
            case 2:
                MemberData memberData = (MemberData) object;
                view = inflater.inflate(R.layout.search_member_item, null);
                ImageView avatarView = (ImageView) view.findViewById(R.id.member_avatar);
                avatarView.setId(context.getResources().getIdentifier("member_avatar_" + position, "id", context.getPackageName()));
                TextView nameView = (TextView) view.findViewById(R.id.member_name);
                nameView.setId(context.getResources().getIdentifier("member_name_" + position, "id", context.getPackageName()));
                TextView adminTV = (TextView) view.findViewById(R.id.member_super_member_flag_tv);
                // The member's enterprise is read from the mount database to decide on the admin
                // flag. The flag shows only when the enterprise's super member id equals this
                // member's id.
                EnterpriseInfo enterpriseInfo = MountDataBaseManager.getInstance().getEntById(memberData.getEntId());
                if (enterpriseInfo.getSuperMemberId() == memberData.getMemberId()) {
                    adminTV.setVisibility(View.VISIBLE);
                } else {
                    adminTV.setVisibility(View.GONE);
                }
                AvatarLoader.getInstance().loadAvatar(context, memberData, avatarView);
                // The name call also passes the member letter. The email call below passes an
                // empty string in that slot and uses color_9 instead of color_0 for the
                // unhighlighted text.
                nameView.setText(TextFormatter.highlightKeyword(context, memberData.getName(), memberData.getMemberLetter(), keyword, R.color.color_0, R.color.color_blue));
                TextView descriptionTV = (TextView) view.findViewById(R.id.member_description);
                descriptionTV.setId(context.getResources().getIdentifier("member_description_" + position, "id", context.getPackageName()));
                descriptionTV.setText(TextFormatter.highlightKeyword(context, memberData.getEmail(), "", keyword, R.color.color_9, R.color.color_blue));
                TextView inactivated = (TextView) view.findViewById(R.id.member_inactivated_tv);
                inactivated.setId(context.getResources().getIdentifier("member_inactivated_" + position, "id", context.getPackageName()));
                ImageView disable = (ImageView) view.findViewById(R.id.member_disable_iv);
                disable.setId(context.getResources().getIdentifier("member_disable_" + position, "id", context.getPackageName()));
                // Each state marker shows only when the state equals its own constant. Any other
                // state hides both.
                disable.setVisibility(memberData.getState() == MemberData.MEMBER_STATE_DISABLE ? View.VISIBLE : View.GONE);
                inactivated.setVisibility(memberData.getState() == MemberData.MEMBER_STATE_INACTIVATED ? View.VISIBLE : View.GONE);
                break;
            case 3:
                view = inflater.inflate(R.layout.search_header, null);
                TextView title = (TextView) view.findViewById(R.id.search_header_type_name);
                // Header and footer rows take their text from the object's toString, so the object
                // must be non-null for these indices.
                title.setText(object.toString());
                title.setId(context.getResources().getIdentifier("search_header_type_name_" + position, "id", context.getPackageName()));
                break;
            case 4:
                view = inflater.inflate(R.layout.search_footer, null);
                TextView footer = (TextView) view.findViewById(R.id.search_footer_more_action);
                footer.setText(object.toString());
                footer.setId(context.getResources().getIdentifier("search_footer_more_action_" + position, "id", context.getPackageName()));
                break;
            case 5:
                view = inflater.inflate(R.layout.search_mount_item, null);
                TextView lable = (TextView) view.findViewById(R.id.search_mount_name_tv);
                ImageView img = (ImageView) view.findViewById(R.id.search_mount_img_iv);
                LibraryMember libraryMember = (LibraryMember) object;
                // The library member supplies both the avatar and the highlighted library name.
                AvatarLoader.getInstance().loadMemberAvatar(context, libraryMember, img);
                lable.setId(context.getResources().getIdentifier("search_mount_name_" + position, "id", context.getPackageName()));
                img.setId(context.getResources().getIdentifier("search_mount_image_" + position, "id", context.getPackageName()));
                lable.setText(TextFormatter.highlightKeyword(context, libraryMember.getLibraryName(), keyword, R.color.color_0, R.color.color_blue));
                break;
            case 7:
                GroupData departmentData = (GroupData) object;
                view = inflater.inflate(R.layout.setting_normal_item, null);
                TextView departmentTV = (TextView) view.findViewById(R.id.tv_department_content);
                if (object != null) {
                    departmentTV.setText(departmentData.getGroupCode());
                }
                departmentTV.setId(context.getResources().getIdentifier("ent_info_group_" + position, "id", context.getPackageName()));
                break;
            case 8:
                view = inflater.inflate(R.layout.announcement_item, null);
                TextView tvName = (TextView) view.findViewById(R.id.ent_notice_name_tv);
                TextView tvCounts = (TextView) view.findViewById(R.id.ent_notice_count_tv);
                Dialog2 noticeDialog = (Dialog2) object;
                // The notice dialog's creator string is parsed as an enterprise id, and
                // Integer.parseInt throws NumberFormatException for a non-numeric creator. If no
                // enterprise matches, the name view keeps its layout text.
                EnterpriseInfo entInfo = MountDataBaseManager.getInstance().getEntById(Integer.parseInt(noticeDialog.getCreator()));
                if (entInfo != null) {
                    tvName.setText(entInfo.getEntName());
                }
                tvCounts.setText(noticeDialog.getUnreadCount() + "");
                // An unread count of 0 makes the badge INVISIBLE rather than GONE, so it still
                // holds its space in the row. For example, 3 unread shows the text 3.
                tvCounts.setVisibility(noticeDialog.getUnreadCount() == 0 ? View.INVISIBLE : View.VISIBLE);
                tvName.setId(context.getResources().getIdentifier("ent_notice_name" + position, "id", context.getPackageName()));
                tvCounts.setId(context.getResources().getIdentifier("ent_notice_count" + position, "id", context.getPackageName()));
                break;
            case 11:
                view = inflater.inflate(R.layout.file_attachment_item, null);
                TextView fileName = (TextView) view.findViewById(R.id.file_name_tv);
                TextView fileSize = (TextView) view.findViewById(R.id.filesize_tv);
                ImageView icon = (ImageView) view.findViewById(R.id.file_img_tv);
                FileMessageData messageData = (FileMessageData) object;
                String filename = messageData.getFileName();
                // Item type 1 is shown as a folder with no size. Other items show a size and
                // either a design preview loaded via AvatarLoader or the type icon for the file
                // name.
                if (messageData.getItemType() == 1) {
                    icon.setImageResource(R.drawable.yk_ic_dir);
                    fileSize.setText("");
                } else {
                    if (FileTypeUtils.isDesignFile(filename)) {
                        AvatarLoader.getInstance().loadMemberAvatar(context, messageData, icon);
                    } else {
                        icon.setImageResource(FileTypeUtils.getIconResource(context, filename));
                    }
                    fileSize.setText(TextFormatter.formatFileSize(context, messageData.getFileSize()));
                }
                fileName.setText(filename);
                break;
            case 13:
                GroupData groupData = (GroupData) object;
                view = inflater.inflate(R.layout.yk_contact_search_group_item, null);
                TextView name = (TextView) view.findViewById(R.id.yk_search_group_item_name_tv);
                TextView desc = (TextView) view.findViewById(R.id.yk_search_group_item_desc_tv);
                ImageView groupAvatar = (ImageView) view.findViewById(R.id.yk_search_group_item_avatar_iv);
                // Every group row uses the same bundled department icon, loaded through Picasso.
                Picasso.get().load(R.drawable.department_head_icon).into(groupAvatar);
                groupAvatar.setId(context.getResources().getIdentifier("yk_search_group_item_avatar_" + position, "id", context.getPackageName()));
                name.setText(TextFormatter.highlightKeyword(context, groupData.getGroupCode(), keyword, R.color.color_0, R.color.color_blue));
                name.setId(context.getResources().getIdentifier("yk_search_group_item_name_" + position, "id", context.getPackageName()));
                // The member count fills the yk_contact_search_group_item_desc format string.
                desc.setText(String.format(context.getResources().getString(R.string.yk_contact_search_group_item_desc), groupData.getMemberCount()));
                desc.setId(context.getResources().getIdentifier("yk_search_group_item_desc_" + position, "id", context.getPackageName()));
                break;
            case 10:
                view = inflater.inflate(R.layout.lib_member_role_item, null);
                TextView roleName = (TextView) view.findViewById(R.id.tv_lib_setting_role);

                TextView filePreview = (TextView) view.findViewById(R.id.tv_lib_setting_role_preview);
                TextView filedownload = (TextView) view.findViewById(R.id.tv_lib_setting_role_download);
                TextView fileWrite = (TextView) view.findViewById(R.id.tv_lib_setting_role_editor);
                TextView fileDel = (TextView) view.findViewById(R.id.tv_lib_setting_role_del);
                TextView fileLink = (TextView) view.findViewById(R.id.tv_lib_setting_role_link);

                ImageView filePreviewCheck = (ImageView) view.findViewById(R.id.iv_lib_setting_role_preview);
                ImageView filedownloadCheck = (ImageView) view.findViewById(R.id.iv_lib_setting_role_download);
                ImageView fileWriteCheck = (ImageView) view.findViewById(R.id.iv_lib_setting_role_editor);
                ImageView fileDelCheck = (ImageView) view.findViewById(R.id.iv_lib_setting_role_del);
                ImageView fileLinkCheck = (ImageView) view.findViewById(R.id.iv_lib_setting_role_link);

                // Starts from a fresh Permissions. If no enterprise role matches, every check
                // below reads the values of a new Permissions and the role name stays empty.
                Permissions permissions = new Permissions();
                MemberData member = (MemberData) object;
                int entId = member.getEntId();
                // Here position is not a list slot but an index into the member's role array, so
                // it must lie within that array. For example, position 1 picks the member's second
                // role id.
                int roleId = member.getRoleArr().get(position);

                String roleNameStr = "";
                // The role id is matched against the enterprise's roles, and the first match
                // supplies both the name and its permission set.
                ArrayList<EntRoleData> entRoleData = MountDataBaseManager.getInstance().getEntRoles(entId);
                for (EntRoleData roleData : entRoleData) {
                    if (roleData.getId() == roleId) {
                        roleNameStr = roleData.getName();
                        permissions = roleData.getPropertyData();
                        break;
                    }
                }

                roleName.setText(roleNameStr);
                // Each of the five permissions is drawn the same way: granted gives color_2 text
                // and a visible check, denied gives color_9 text and a hidden check. A role
                // granting only preview and read shows two checked rows and three grey ones.
                if (permissions.getFilePreview()) {
                    filePreview.setTextColor(context.getResources().getColor(R.color.color_2));
                    filePreviewCheck.setVisibility(View.VISIBLE);
                } else {
                    filePreview.setTextColor(context.getResources().getColor(R.color.color_9));
                    filePreviewCheck.setVisibility(View.GONE);
                }
                if (permissions.getFileRead()) {
                    filedownload.setTextColor(context.getResources().getColor(R.color.color_2));
                    filedownloadCheck.setVisibility(View.VISIBLE);
                } else {
                    filedownload.setTextColor(context.getResources().getColor(R.color.color_9));
                    filedownloadCheck.setVisibility(View.GONE);
                }
                if (permissions.getFileWrite()) {
                    fileWrite.setTextColor(context.getResources().getColor(R.color.color_2));
                    fileWriteCheck.setVisibility(View.VISIBLE);
                } else {
                    fileWrite.setTextColor(context.getResources().getColor(R.color.color_9));
                    fileWriteCheck.setVisibility(View.GONE);
                }
                if (permissions.getFileDelete()) {
                    fileDel.setTextColor(context.getResources().getColor(R.color.color_2));
                    fileDelCheck.setVisibility(View.VISIBLE);
                } else {
                    fileDel.setTextColor(context.getResources().getColor(R.color.color_9));
                    fileDelCheck.setVisibility(View.GONE);
                }
                if (permissions.getFileLink()) {
                    fileLink.setTextColor(context.getResources().getColor(R.color.color_2));
                    fileLinkCheck.setVisibility(View.VISIBLE);
                } else {
                    fileLink.setTextColor(context.getResources().getColor(R.color.color_9));
                    fileLinkCheck.setVisibility(View.GONE);
                }
                break;
        }

        if (view != null) {
            // Every built row is tagged with its source object, so getTag on the row returns the
            // data it shows.
            view.setTag(object);
        }
        return view;
    }
}
