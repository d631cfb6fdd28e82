/*
 * Renders a dialog's chat messages as list rows and picks one of three layouts per message: text,
 * file, or image. getView asks getItemViewType for the row type and reuses a recycled row only
 * when recycleConvertView finds that its layout matches. It fills a view holder once for each
 * newly inflated row, then hands off to bindTextContent, bindFileContent or bindImageContent. Each
 * row is then mirrored to the left or right side depending on who sent it. The item, resend and
 * avatar click listeners find their message through a position or sender id stored in view tags,
 * so those tags are rewritten on every bind.
 */
package com.velvovik.cloud.adapter;

import static android.widget.RelativeLayout.ALIGN_PARENT_LEFT;
import static android.widget.RelativeLayout.ALIGN_PARENT_RIGHT;
import static android.widget.RelativeLayout.LEFT_OF;
import static android.widget.RelativeLayout.RIGHT_OF;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.velvovik.cloud.VelvovikConfig;
import com.velvovik.cloud.R;
import com.velvovik.cloud.activitys.MemberDetailActivity;
import com.velvovik.cloud.data.Dialog2;
import com.velvovik.cloud.data.DialogMessage;
import com.velvovik.cloud.data.EnterpriseDialogInfo;
import com.velvovik.cloud.data.FileMessageData;
import com.velvovik.cloud.data.ListSource;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.cloud.data.MemberItem;
import com.velvovik.cloud.data.NamedListSource;
import com.velvovik.cloud.fragmentitem.DialogMessageFragment;
import com.velvovik.cloud.manager.AvatarLoader;
import com.velvovik.cloud.manager.ChatDataBaseManager;
import com.velvovik.cloud.manager.TransferDao;
import com.velvovik.cloud.progress.ProgressSyncManager;
import com.velvovik.cloud.util.CloudUtils;
import com.velvovik.cloud.util.FileTypeUtils;
import com.velvovik.library.dialog.DialogBuilder;
import com.velvovik.library.util.AppLog;
import com.velvovik.library.util.TextFormatter;
import com.velvovik.library.views.MaskedImageView;
import com.squareup.picasso.Picasso;

import io.github.rockerhieu.emojicon.EmojiconTextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

public class DialogMessageNormalListAdapter extends BaseMessageListAdapter {
    private int currentUserId;
    private String dialogId;
    /**
     * Pixel limits fixed in the constructor: the longest side of an image bubble, which is also
     * the maximum width of text content.
     */
    private int maxImageWidth;
    /**
     * Threshold for small images: when both sides are at or below this value, the image is scaled
     * up so its longer side reaches it.
     */
    private int minImageSize;
    /**
     * Fixed text width for file names: the image limit minus the pixels TextFormatter.dpToPx
     * returns for 74 dp, with a further 4 dp allowed as the maximum.
     */
    private int fileNameMinWidth;
    private int fileNameMaxWidth;
    private DialogMessageFragment messageOperator;
    /**
     * Built with this adapter. register is called once per newly inflated image row, and start is
     * called when an image message has type 4.
     */
    private ProgressSyncManager bubbleHelper;

    public DialogMessageNormalListAdapter(Context context, ArrayList<DialogMessage> arrayList, int currentUserId,
                                          String dialogId, OnMessageActionListener listener, DialogMessageFragment messageOperator) {
        super(context, arrayList, listener);
        this.currentUserId = currentUserId;
        this.dialogId = dialogId;

        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        int screenWidth = displayMetrics.widthPixels;
        // The casts truncate. On a 1080 px wide screen, the limits are 702 px and 216 px.
        this.maxImageWidth = (int) (((double) screenWidth) * 0.65d);
        this.minImageSize = (int) (((double) screenWidth) * 0.2d);

        this.fileNameMinWidth = this.maxImageWidth - TextFormatter.dpToPx(context, 74.0f);
        this.fileNameMaxWidth = this.fileNameMinWidth + TextFormatter.dpToPx(context, 4.0f);

        this.messageOperator = messageOperator;
        this.bubbleHelper = new ProgressSyncManager(this);
    }

    public int getCount() {
        // A null list counts as empty, so the list shows no rows instead of throwing.
        return this.items != null ? this.items.size() : 0;
    }

    /**
     * An out-of-range position is logged and yields null instead of an exception.
     */
    public Object getItem(int position) {
        if (this.items != null) {
            try {
                return this.items.get(position);
            } catch (IndexOutOfBoundsException e) {
                AppLog.logError("DialogMessageNormalListAdapter", e.getMessage());
            }
        }
        return null;
    }

    public long getItemId(int position) {
        return (long) position;
    }

    /**
     * The image check comes first, so a message that has an image and also files is still type 2.
     * A null or empty file list makes the row type 0 (text). Results must stay within 0 to 2 to
     * match getViewTypeCount.
     */
    public int getItemViewType(int position) {
        DialogMessage message = this.items.get(position);
        if (message.hasImage()) {
            return 2;
        }
        if (message.getFiles() == null || message.getFiles().size() <= 0) {
            return 0;
        }
        return 1;
    }

    public int getViewTypeCount() {
        return 3;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        DialogMessage message = this.items.get(position);
        int type = getItemViewType(position);
        DialogMessageNormalViewHolder holder;
        // Returns null when there is no convertView or its layout id differs, which forces a fresh
        // inflation below. Image rows have separate outgoing and incoming layouts under one type,
        // so the type number alone is not enough.
        View rowView = recycleConvertView(convertView, type, message);
        if (rowView == null) {
            holder = new DialogMessageNormalViewHolder();
            switch (type) {
                case 0:
                    rowView = this.inflater.inflate(R.layout.yk_dialog_message_normal_text_item, null);

                    holder.contentTv = (EmojiconTextView) rowView.findViewById(R.id.dialog_message_normal_item_content_etv);
                    holder.contentTv.setMaxWidth(this.maxImageWidth);
                    holder.contentTv.setOnLongClickListener(this.longClickListener);
                    break;
                case 1:
                    rowView = this.inflater.inflate(R.layout.yk_dialog_message_normal_file_item, null);
                    holder.fileIcon = (ImageView) rowView.findViewById(R.id.dialog_message_normal_item_file_img_iv);
                    holder.fileNameTv = (TextView) rowView.findViewById(R.id.dialog_message_normal_item_file_name_tv);
                    holder.fileNameTv.setMinWidth(this.fileNameMinWidth);
                    holder.fileNameTv.setMaxWidth(this.fileNameMaxWidth);
                    holder.fileSizeTv = (TextView) rowView.findViewById(R.id.dialog_message_normal_item_file_filesize_tv);
                    break;
                case 2:
                    if (isFromSelf(message)) {
                        rowView = this.inflater.inflate(R.layout.yk_dialog_message_to_normal_img_item, null);
                        holder.photoIv = (MaskedImageView) rowView.findViewById(R.id.dialog_message_to_normal_item_photo_iv);
                    } else {
                        rowView = this.inflater.inflate(R.layout.yk_dialog_message_from_normal_img_item, null);
                        holder.photoIv = (MaskedImageView) rowView.findViewById(R.id.dialog_message_from_normal_item_photo_iv);
                    }
                    holder.photoProgress = (ProgressBar) rowView.findViewById(R.id.dialog_message_normal_item_photo_upload_pb);

                    // The chat container is registered with the progress helper once per
                    // inflation, together with the id of the upload progress bar it should drive.
                    this.bubbleHelper.register(rowView.findViewById(R.id.chat_rl), R.id.dialog_message_normal_item_photo_upload_pb, 0, 0);
                    break;
            }
            // These ids are looked up in every layout. Listeners are attached to avatarIv,
            // failIcon and (for non-image rows) contentLayout straight away, so those views must
            // exist in the relevant layouts.
            holder.datelineTv = (TextView) rowView.findViewById(R.id.dialog_message_normal_item_dateline_tv);
            holder.textContainer = (RelativeLayout) rowView.findViewById(R.id.dialog_message_normal_item_text_rl);
            holder.sendProgress = (ProgressBar) rowView.findViewById(R.id.dialog_message_normal_item_progress_pb);
            holder.avatarIv = (ImageView) rowView.findViewById(R.id.dialog_message_normal_item_avatar_iv);
            holder.failIcon = (ImageView) rowView.findViewById(R.id.dialog_message_normal_item_fail_iv);
            holder.chatLayout = (RelativeLayout) rowView.findViewById(R.id.chat_rl);
            holder.contentLayout = (LinearLayout) rowView.findViewById(R.id.dialog_message_normal_item_content_ll);
            holder.senderNameTv = (TextView) rowView.findViewById(R.id.dialog_message_normal_item_sender_name_tv);
            holder.avatarIv.setOnClickListener(this.avatarClickListener);
            holder.failIcon.setOnClickListener(this.resendClickListener);
            // Image rows take clicks on the photo itself and other rows on the content layout. The
            // matching position tag is set on that same view further down.
            if (type == 2) {
                holder.photoIv.setOnClickListener(this.itemClickListener);
                holder.photoIv.setLongClickable(true);
                holder.photoIv.setOnLongClickListener(this.longClickListener);
            } else {
                holder.contentLayout.setOnClickListener(this.itemClickListener);
                holder.contentLayout.setLongClickable(true);
                holder.contentLayout.setOnLongClickListener(this.longClickListener);
            }
            rowView.setTag(holder);
        } else {
            holder = (DialogMessageNormalViewHolder) rowView.getTag();
        }
        // show the dateline when more than a minute has passed since the previous message
        if (position == 0) {
            // The read flag records whether the dateline is shown, and the first row always shows
            // it. The flag is only recomputed while it is false, so once a row shows its dateline
            // it keeps it. Example: the previous message is at 100000 ms and this one at 170000
            // ms; the gap is 70000 > 60000, so the dateline is shown.
            message.setRead(true);
        } else if (!message.isRead()) {
            long dateline = this.items.get(position - 1).getDateline();
            message.setRead(message.getDateline() - dateline > 60000);
        }
        if (message.isRead()) {
            holder.datelineTv.setVisibility(View.VISIBLE);
            holder.datelineTv.setText(TextFormatter.formatDateline(message.getDateline(), this.context));
        } else {
            holder.datelineTv.setVisibility(View.GONE);
        }
        switch (type) {
            case 0:
                bindTextContent(holder, message, position);
                break;
            case 1:
                bindFileContent(holder, message);
                break;
            case 2:
                bindImageContent(holder, message);
                break;
        }
        // Positions go into tags for the click listeners to read, and must be refreshed because
        // recycled rows move between positions.
        holder.chatLayout.setTag(position);
        if (type == 2) {
            holder.photoIv.setTag(position);
        } else {
            holder.contentLayout.setTag(position);
        }
        // A MemberItem holding only the sender id is enough for the avatar loader.
        MemberItem memberItem = new MemberItem();
        memberItem.setMemberId(message.getSender());
        EnterpriseDialogInfo enterpriseDialogInfo = message.getMetadata();
        // Without metadata, the sender name stays empty.
        String senderName = "";
        if (enterpriseDialogInfo != null) {
            senderName = enterpriseDialogInfo.getSenderName();
        }

        AvatarLoader.getInstance().loadAvatar(this.context, memberItem, holder.avatarIv);
        // avatarClickListener reads the sender id from this tag. An id of 0 opens nothing.
        holder.avatarIv.setTag(Integer.valueOf(message.getSender()));
        holder.senderNameTv.setText(senderName);
        // Type 2 shows the sending spinner and type 3 shows the resend icon. The icon's position
        // tag tells resendClickListener which message to resend.
        holder.sendProgress.setVisibility(message.getType() == 2 ? View.VISIBLE : View.GONE);
        holder.failIcon.setVisibility(message.getType() == 3 ? View.VISIBLE : View.GONE);
        holder.failIcon.setTag(position);
        int senderId = message.getSender();

        // Sender 0, a "notice" act, or another user's message goes on the left, and only the
        // current user's own messages go on the right. getAct must not be null here. Recycled rows
        // can switch sides, so each branch first clears the opposite rule with addRule(verb, 0).
        // Otherwise a row could keep both alignments at once.
        if (senderId == 0
                || message.getAct().equals("notice")
                || senderId != this.currentUserId) {

            // Left-side rows never show the sending spinner, even when the message has type 2.
            holder.sendProgress.setVisibility(View.GONE);

            LayoutParams leftRlp = (LayoutParams) holder.avatarIv.getLayoutParams();
            leftRlp.addRule(ALIGN_PARENT_RIGHT, 0);
            leftRlp.addRule(ALIGN_PARENT_LEFT);
            holder.avatarIv.setLayoutParams(leftRlp);

            LayoutParams rightRlp = (LayoutParams) holder.textContainer.getLayoutParams();
            rightRlp.addRule(LEFT_OF, 0);
            rightRlp.addRule(RIGHT_OF, R.id.dialog_message_normal_item_avatar_iv);
            holder.textContainer.setLayoutParams(rightRlp);

            if (type != 2) {
                // Image rows keep their own layout and get no bubble background.
                holder.contentLayout.setBackgroundResource(R.drawable.yk_dialog_message_chatfrom_content_selector);
            }

            holder.senderNameTv.setGravity(Gravity.LEFT);
            holder.senderNameTv.setVisibility(View.VISIBLE);
            LayoutParams sendNameLp = (LayoutParams) holder.senderNameTv.getLayoutParams();
            sendNameLp.addRule(ALIGN_PARENT_RIGHT, 0);
            sendNameLp.addRule(ALIGN_PARENT_LEFT);
            LayoutParams contentLp = (LayoutParams) holder.contentLayout.getLayoutParams();
            contentLp.addRule(ALIGN_PARENT_RIGHT, 0);
            contentLp.addRule(ALIGN_PARENT_LEFT);
        } else {
            LayoutParams leftRlp = (LayoutParams) holder.avatarIv.getLayoutParams();
            leftRlp.addRule(ALIGN_PARENT_LEFT, 0);
            leftRlp.addRule(ALIGN_PARENT_RIGHT);
            holder.avatarIv.setLayoutParams(leftRlp);

            LayoutParams rightRlp = (LayoutParams) holder.textContainer.getLayoutParams();
            rightRlp.addRule(RIGHT_OF, 0);
            rightRlp.addRule(LEFT_OF, R.id.dialog_message_normal_item_avatar_iv);
            holder.textContainer.setLayoutParams(rightRlp);

            if (type != 2) {
                holder.contentLayout.setBackgroundResource(R.drawable.yk_dialog_message_chatto_content_selector);
            }

            holder.senderNameTv.setGravity(Gravity.RIGHT);
            LayoutParams rlp = (LayoutParams) holder.senderNameTv.getLayoutParams();
            rlp.addRule(ALIGN_PARENT_LEFT, 0);
            rlp.addRule(ALIGN_PARENT_RIGHT);
            LayoutParams contentLp = (LayoutParams) holder.contentLayout.getLayoutParams();
            contentLp.addRule(ALIGN_PARENT_LEFT, 0);
            contentLp.addRule(ALIGN_PARENT_RIGHT);
        }
        return rowView;
    }

    private void bindFileContent(DialogMessageNormalViewHolder holder, DialogMessage message) {
        // A single file shows its own icon, name and detail line. Several files share one icon, a
        // joined name and a file count instead.
        if (message.getFiles().size() == 1) {
            FileMessageData fileMessageData = null;
            String fileName = null;
            fileMessageData = message.getFiles().get(0);
            fileName = fileMessageData.getFileName();
            // Item type 1 shows a folder icon, and its detail slot holds a deadline from the
            // message metadata instead of a size, so metadata must not be null here.
            if (fileMessageData.getItemType() == 1) {
                EnterpriseDialogInfo info = message.getMetadata();
                holder.fileIcon.setImageResource(R.drawable.yk_ic_send_folder);
                long deadline = info.getDeadline();
                SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm", Locale.CHINA);
                String deadlineStr = null;

                // A deadline of -1 shows the never-expire text. Otherwise the digit count picks
                // the flag passed to formatTimeToDate: 10 digits pass false, 13 digits pass true.
                // Any other length leaves the detail line empty.
                if (deadline == -1L) {
                    deadlineStr = String.format(this.context.getString(R.string.yk_dialog_message_folder_deadline),
                            this.context.getString(R.string.yk_never_expire_text));
                } else if (String.valueOf(deadline).length() == 10) {
                    deadlineStr = String.format(this.context.getString(R.string.yk_dialog_message_folder_deadline),
                            CloudUtils.formatTimeToDate(String.valueOf(deadline), dateFormat, false));
                } else if (String.valueOf(deadline).length() == 13) {
                    deadlineStr = String.format(this.context.getString(R.string.yk_dialog_message_folder_deadline),
                            CloudUtils.formatTimeToDate(String.valueOf(deadline), dateFormat, true));
                } else {
                    deadlineStr = "";
                }
                holder.fileSizeTv.setText(deadlineStr);
            } else {
                // Design files have their icon loaded through AvatarLoader from the file data.
                // Every other file gets a static icon chosen from its name.
                if (FileTypeUtils.isDesignFile(fileName)) {
                    AvatarLoader.getInstance().loadAvatar(this.context, fileMessageData, holder.fileIcon);
                } else {
                    holder.fileIcon.setImageResource(FileTypeUtils.getIconResource(this.context, fileName));
                }
                holder.fileSizeTv.setText(TextFormatter.formatFileSize(this.context, fileMessageData.getFileSize()));
            }
            holder.fileNameTv.setText(fileName);
        } else {
            holder.fileIcon.setImageResource(R.drawable.ic_xls);
            // joinFileNames caps the joined names at 20 characters, and the count line reports the
            // true number of files.
            holder.fileNameTv.setText(joinFileNames(message.getFiles()));
            String files = String.format(this.context.getString(R.string.file_count_in_total_format),
                    "" + message.getFiles().size());
            holder.fileSizeTv.setText(files);
        }
    }

    /**
     * getMentions must not return null. When mentions exist, they are highlighted inside the
     * content. The text is linkified after it is set so that links apply to the final text.
     */
    private void bindTextContent(DialogMessageNormalViewHolder holder, DialogMessage message, int position) {
        holder.contentTv.setTag(position);

        ArrayList<String> mentions = message.getMentions();
        if (mentions.size() > 0) {
            SpannableStringBuilder keywordStyleSpan = TextFormatter
                    .highlightMentions(this.context, message.getContent(), mentions, R.color.color_2, R.color.color_blue);
            holder.contentTv.setText(keywordStyleSpan);
        } else {
            holder.contentTv.setText(message.getContent());
        }

        linkifyText(holder.contentTv);

        // Empty content still gets its text set, but the view is hidden so no empty bubble
        // appears.
        if (TextUtils.isEmpty(message.getContent())) {
            holder.contentTv.setVisibility(View.GONE);
        } else {
            holder.contentTv.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Metadata must not be null. A missing size (0) defaults to 500. Large images shrink so their
     * longer side equals maxImageWidth, and small ones grow so their longer side equals
     * minImageSize, keeping the aspect ratio with integer division. With limits of 702 and 216, a
     * 1400×700 image becomes 702×351, a 50×100 image becomes 108×216, and sizes in between stay
     * unchanged.
     */
    private void bindImageContent(DialogMessageNormalViewHolder holder, DialogMessage message) {
        int width;
        int height = message.getMetadata().getImgHeight();
        width = message.getMetadata().getImgWidth();
        height = height == 0 ? 500 : height;
        width = width == 0 ? 500 : width;

        //大图压缩
        if (height >= maxImageWidth || width >= maxImageWidth) {
            if (height >= width) {
                width = width * maxImageWidth / height;
                height = maxImageWidth;
            } else {
                height = height * maxImageWidth / width;
                width = maxImageWidth;
            }
        } else if (height <= minImageSize
                && width <= minImageSize) {
            if (height >= width) {
                width = width * minImageSize / height;
                height = minImageSize;
            } else {
                height = height * minImageSize / width;
                width = minImageSize;
            }
        }

        // Minimum sizes make the bubble reserve its space before Picasso finishes loading the
        // image.
        holder.photoIv.setMinimumHeight(height);
        holder.photoIv.setMinimumWidth(width);
        // Tags the upload progress bar with the dialog id, the file hash and the upload list type.
        holder.photoProgress.setTag(new NamedListSource(message.getDialogId(), message.getMetadata()
                .getFileHash(), ListSource.ListType.UPLOAD_DIALOG_MESSAGE));
        // Type 4 loads the image from the local temp cache path, starts the progress helper on the
        // chat layout and shows the upload bar. Any other type hides the bar.
        if (message.getType() == 4) {
            String path = VelvovikConfig.getTempCacheDir(message.getMetadata().getFileHash());
            // Scaling can reach zero. For example, width 1 and height 1000 give 1*702/1000 = 0,
            // and resize is only called with positive sizes.
            if (width > 0 && height > 0) {
                Picasso.get().load(new File(path)).resize(width, height).into(holder.photoIv);
            }
            bubbleHelper.start(holder.chatLayout);
            holder.photoProgress.setVisibility(View.VISIBLE);
        } else {
            holder.photoProgress.setVisibility(View.GONE);

            if (width > 0 && height > 0) {
                String fileHash = message.getMetadata().getFileHash();
                // A non-empty cached file for the hash takes priority. Otherwise the image is
                // loaded from its URL.
                if (!TextUtils.isEmpty(fileHash)) {
                    String path = VelvovikConfig.getTempCacheDir(fileHash);
                    File cacheFile = new File(path);
                    if (cacheFile.exists() && cacheFile.length() > 0) {
                        Picasso.get().load(cacheFile).resize(width, height).into(holder.photoIv);
                        return;
                    }
                }
                Picasso.get().load(message.getImageUrl()).resize(width, height).into(holder.photoIv);
            }

        }
    }

    // reuses convertView only when its layout matches the item's view type
    private View recycleConvertView(View convertView, int type, DialogMessage message) {
        if (convertView == null) {
            return null;
        } else if (type == 0 && convertView.getId() == R.id.dialog_message_normal_text_item
                || type == 1 && convertView.getId() == R.id.dialog_message_normal_file_item
                || type == 2 && (isFromSelf(message)
                ? convertView.getId() == R.id.dialog_message_to_normal_img_item
                : convertView.getId() == R.id.dialog_message_from_normal_img_item)) {
            return convertView;
        }
        return null;
    }

    private boolean isFromSelf(DialogMessage message) {
        // Only compares the sender with the current user. Side placement in getView also moves
        // sender 0 and "notice" acts to the left.
        return message.getSender() == this.currentUserId;
    }

    private String joinFileNames(ArrayList<FileMessageData> files) {
        // Takes up to 20 files, joins their names with no separator, stops once the text passes 20
        // characters, and cuts it to 20. Example: "a.doc" plus "report.xlsx" gives 16 characters,
        // and adding "notes.txt" gives 25, so the result is "a.docreport.xlsxnote".
        int count = Math.min(files.size(), 20);
        String names = "";
        for (int i = 0; i < count; i++) {
            names = names + files.get(i).getFileName();
            if (names.length() > 20) {
                break;
            }
        }
        if (names.length() > 20) {
            return names.substring(0, 20);
        }
        return names;
    }

    /**
     * Reads the row position from the clicked view's tag and hands the message at that position to
     * listener.onMessageClick.
     */
    public OnClickListener itemClickListener = new OnClickListener() {
        public void onClick(View v) {
            int pos = ((Integer) v.getTag()).intValue();
            if (DialogMessageNormalListAdapter.this.itemClickListener != null) {
                DialogMessageNormalListAdapter.this.listener.onMessageClick(DialogMessageNormalListAdapter.this.items.get(pos));
            }
        }
    };

    /**
     * Asks for confirmation first. On confirm, a non-image message is set to type 2 and sent again
     * through the fragment, while an image message is set to type 4 and its transfers for this
     * dialog and file hash are cancelled through TransferDao. Either way the list is then redrawn.
     */
    public OnClickListener resendClickListener = new OnClickListener() {
        public void onClick(View v) {
            final DialogMessage message = DialogMessageNormalListAdapter.this.items.get(((Integer) v.getTag()).intValue());
            DialogBuilder dialogBuilder = DialogBuilder.create(DialogMessageNormalListAdapter.this.context);
            dialogBuilder.setTitle(DialogMessageNormalListAdapter.this.context.getString(R.string.tip))
                    .setMessage(DialogMessageNormalListAdapter.this.context.getString(R.string.tip_resend));
            dialogBuilder.setPositiveCallback(new DialogBuilder.ButtonCallback() {
                        public void onClick(DialogInterface dialog) {
                            if (!message.hasImage()) {
                                message.setType(2);
                                DialogMessageNormalListAdapter.this.messageOperator.sendMessage(message);
                                DialogMessageNormalListAdapter.this.notifyDataSetChanged();
                            } else {
                                message.setType(4);
                                TransferDao.getInstance().cancelByDialog(DialogMessageNormalListAdapter.this.context,
                                        message.getDialogId(), message.getMetadata().getFileHash());
                                DialogMessageNormalListAdapter.this.notifyDataSetChanged();
                            }
                        }
                    })
                    .setNegativeCallback(null)
                    .build()
                    .show();
        }
    };

    private OnClickListener avatarClickListener = new OnClickListener() {
        // Opens the member detail screen for the sender id in the avatar tag, passing the
        // enterprise and dialog ids taken from the stored dialog for dialogId. The context must be
        // an Activity, and the dialog must exist in the local database.
        public void onClick(View view) {
            int memberId = (Integer) view.getTag();
            if (memberId != 0) {
                Intent intent = new Intent(DialogMessageNormalListAdapter.this.context, MemberDetailActivity.class);
                Dialog2 dia = ChatDataBaseManager.getInstance().getDialog(DialogMessageNormalListAdapter.this.dialogId);
                MemberData memberData = new MemberData();
                memberData.setMemberId(memberId);
                intent.putExtra("member_data", memberData);
                intent.putExtra("ent_id", dia.getEntId());
                intent.putExtra("dialogId", dia.getId());
                intent.putExtra("member_detail_view_from_dialog", true);
                ((Activity) DialogMessageNormalListAdapter.this.context).startActivityForResult(intent, 1216);

            }
        }
    };

    /**
     * Only the views of the inflated layout are filled in. Type-specific fields such as contentTv,
     * fileIcon or photoIv stay null in rows of other types.
     */
    static class DialogMessageNormalViewHolder {
        ImageView avatarIv;
        EmojiconTextView contentTv;
        LinearLayout contentLayout;
        TextView datelineTv;
        ImageView failIcon;
        ImageView fileIcon;
        TextView fileNameTv;
        TextView fileSizeTv;
        MaskedImageView photoIv;
        ProgressBar photoProgress;
        RelativeLayout chatLayout;
        ProgressBar sendProgress;
        TextView senderNameTv;
        RelativeLayout textContainer;

        DialogMessageNormalViewHolder() {
        }
    }
}
