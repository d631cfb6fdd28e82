/*
 * Shows chat messages as bubbles: the current user's messages sit on the right with a send spinner
 * and fail icon, and other members' messages sit on the left. Avatars load through Picasso from a
 * URL built from the sender id, and display names come from a member map fetched for fsId.
 * Timestamps appear on the first row and after gaps of more than a minute. Taps and long presses
 * go through shared handler objects that read their target from view tags and forward to
 * ChatItemListener, while resend goes to ChatAdapterCallback. The message list belongs to the
 * caller and is changed in place by addOrUpdateItem and addItems.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.URLSpan;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.cloud.VelvovikConfig;
import com.velvovik.library.data.ChatMessage;
import com.velvovik.library.data.ChatMetaData;
import com.velvovik.cloud.data.MemberData;
import com.velvovik.library.net.MemberManager;
import com.velvovik.library.views.AvatarTransformation;
import com.velvovik.library.util.EncodeUtils;
import com.velvovik.library.util.FileUtils;
import com.velvovik.library.util.TextFormatter;

import java.util.ArrayList;
import java.util.HashMap;

public class ChatListAdapter extends BaseAdapter{
	Context context;
	ChatItemListener itemListener;
	ChatAdapterCallback callback;
	/**
	 * May be null; getCount then reports 0 and addOrUpdateItem does nothing.
	 */
	private ArrayList<ChatMessage> items;
	private LayoutInflater inflater;
	private String currentUserId;
	/**
	 * 70% of the screen width, set as the text's maximum width; for example 1080 px gives 756.
	 */
	private int maxBubbleWidth;
	/**
	 * Sender id to member. A sender with no entry is shown under the raw id, and its avatar tag is
	 * null.
	 */
	private HashMap<String, MemberData> memberCache;
	/**
	 * One instance of each handler serves every row, because each one reads its message or member
	 * from the clicked view's tag.
	 */
	public View.OnClickListener fileClickListener = new FileClickHandler(this);
	private View.OnClickListener imageClickListener=new ImageClickHandler(this);
	private View.OnLongClickListener imageLongClickListener = new ImageLongClickHandler(this);
	private View.OnLongClickListener textLongClickListener = new TextLongClickHandler(this);

	public ChatListAdapter(Context context, 
			ArrayList<ChatMessage> items, 
			String currentUserId, 
			int fsId,
			ChatItemListener itemListener, 
			ChatAdapterCallback callback) {
		this.context = context;
		this.inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.items = items;
		this.currentUserId = currentUserId;
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		this.maxBubbleWidth= (int)(dm.widthPixels*0.7);
		memberCache = MemberManager.getInstance().getMemberMap(fsId);
		this.itemListener = itemListener;
		this.callback=callback;
	}


	/**
	 * Swaps every URLSpan in the shown text for a DefensiveURLSpan over the same range, so that
	 * link taps use its handling. Text that is not a SpannableString, such as a plain String, is
	 * left as it is.
	 */
	private void linkifyUrls(TextView target) {
		CharSequence text = target.getText();
		if (!(text instanceof SpannableString)) {
			return;
		}
		SpannableString spannable = (SpannableString) text;
		URLSpan[] spans = spannable.getSpans(0, spannable.length(), URLSpan.class);
		for (URLSpan span : spans) {
			int start = spannable.getSpanStart(span);
			int end = spannable.getSpanEnd(span);
			spannable.removeSpan(span);
			span = new DefensiveURLSpan(span.getURL(), context);
			spannable.setSpan(span, start, end, 0);
		}
	}

	/**
	 * Matches by dateline: the first message with an equal dateline is replaced, and otherwise the
	 * item is appended. Two different messages with the same dateline therefore overwrite each
	 * other. It does not call notifyDataSetChanged, so the caller must refresh the list.
	 */
	public void addOrUpdateItem(ChatMessage item){
		if(items == null){
			return;
		}
		boolean found = false;
		for(int i=0;i<items.size();i++){
			if(item.getDateline() == items.get(i).getDateline()){
				items.set(i, item);
				found = true;
				break;
			}
		}

		if(!found){
			items.add(item);
		}
	}

	public void addItems(ArrayList<ChatMessage> newItems){
		// Prepends the batch in its own order, as with older history, then refreshes the list.
		this.items.addAll(0,newItems);
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return items != null ? items.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		// The position is used as the id, so ids shift whenever items are prepended.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ChatViewHolder holder;

		// Views are looked up once per inflated row and cached in the holder on the row's tag;
		// recycled rows reuse them.
		if (view == null) {
			view = inflater.inflate(R.layout.chat_item, null);

			holder = new ChatViewHolder();
			holder.text = (TextView) view.findViewById(R.id.chat_text);
			holder.text.setMaxWidth(maxBubbleWidth);
			holder.image = (ImageView) view.findViewById(R.id.chat_image);
			holder.progress = (ProgressBar) view.findViewById(R.id.chat_progress);
			holder.fail = (ImageView) view.findViewById(R.id.chat_fail);
			holder.dateline = (TextView) view.findViewById(R.id.chat_dateline);
			holder.textContainer = (RelativeLayout) view.findViewById(R.id.chat_text_rl);
			holder.contentLayout = (LinearLayout) view.findViewById(R.id.chat_content_ll);
			holder.senderName = (TextView) view.findViewById(R.id.chat_sender_name);
			holder.fileContainer = (RelativeLayout) view.findViewById(R.id.chat_file_rl);
			holder.fileImage = (ImageView) view.findViewById(R.id.chat_file_img);
			holder.fileName = (TextView) view.findViewById(R.id.chat_file_name);

			view.setTag(holder);
		} else {
			holder = (ChatViewHolder) view.getTag();
		}

		ChatMessage item = items.get(position);
		// The first row always shows the time. Later rows show it when more than one minute
		// passed since the row above; once set, the flag stays set.
		if(position == 0){
			item.setShowDateline(true);
		}else{
			long currentDateline = item.getDateline();
			long prevDateline = items.get(position - 1).getDateline();
			if(!item.isShowDateline()){
				// Datelines are compared as milliseconds against 60,000. For example, a previous
				// row at 1,000,000 and this one at 1,070,000 differ by 70,000, so the time is
				// shown; a row at 1,050,000 would hide it. Because the flag is stored on the
				// message, it stays on across later redraws.
				item.setShowDateline(currentDateline - prevDateline > DateUtils.MINUTE_IN_MILLIS);
			}
		}

		String senderKey = item.getSenderId();
		// The sender id is encoded into the avatar URL format. The person drawable shows while
		// loading and on error.
		String photoUrl = String.format(VelvovikConfig.AVATAR_URL_FORMAT, EncodeUtils.encode(senderKey));
		com.squareup.picasso.Picasso.get().load(photoUrl).placeholder(R.drawable.person).error(R.drawable.person).transform(new AvatarTransformation(context)).into(holder.image);
		MemberData member =  memberCache.get(senderKey);
		String name = senderKey;
		if(member != null) {
			name = member.getName();
		}
		// The member, which may be null, is the tag that the click and long-click handlers read;
		// with a null tag they do nothing.
		holder.image.setTag(member);
		holder.image.setOnClickListener(this.imageClickListener);

		holder.text.setText(item.getText());		
		// This must run after setText, because it reads the text back from the view.
		linkifyUrls(holder.text);
		if(TextUtils.isEmpty(item.getText())){
			holder.text.setVisibility(View.GONE);
		}else{
			holder.text.setVisibility(View.VISIBLE);
		}
		holder.senderName.setText(name);

		// STATUS_SENDING shows the spinner and STATUS_FAILED shows the fail icon; on other users'
		// rows the spinner is hidden again below.
		holder.progress.setVisibility(item.getStatus() == ChatMessage.STATUS_SENDING ? View.VISIBLE : View.GONE);
		holder.fail.setVisibility(item.getStatus() == ChatMessage.STATUS_FAILED ? View.VISIBLE : View.GONE);

		// A row belongs to the current user only when the sender id is non-empty and equals
		// currentUserId.
		if (!TextUtils.isEmpty(senderKey) && senderKey.equals(currentUserId)) { //me

			holder.image.setOnLongClickListener(null);
			// A new handler is bound to this message on each bind, so a recycled row resends the
			// right message.
			holder.fail.setOnClickListener(new ResendClickHandler(this,item));

			RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) holder.image.getLayoutParams();
			// Passing 0 to addRule removes that rule. The opposite-side rules are cleared first
			// because a recycled row may still carry them from the other layout.
			imageParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
			imageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			holder.image.setLayoutParams(imageParams);

			RelativeLayout.LayoutParams textParams = (RelativeLayout.LayoutParams) holder.textContainer.getLayoutParams();
			textParams.addRule(RelativeLayout.RIGHT_OF, 0);
			textParams.addRule(RelativeLayout.LEFT_OF, R.id.chat_image);
			holder.textContainer.setLayoutParams(textParams);

			holder.contentLayout.setGravity(Gravity.RIGHT);
			holder.contentLayout.setBackgroundResource(R.drawable.chatto_content_normal);
			holder.senderName.setGravity(Gravity.RIGHT);

			// These params objects are changed in place and are not set back on their views.
			RelativeLayout.LayoutParams nameParams = (RelativeLayout.LayoutParams) holder.senderName.getLayoutParams();
			nameParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
			nameParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

			RelativeLayout.LayoutParams contentParams = (RelativeLayout.LayoutParams) holder.contentLayout.getLayoutParams();
			contentParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
			contentParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

		} else {	//người khác

			// Only other members' avatars react to a long press; own avatars have it cleared
			// above.
			holder.image.setOnLongClickListener(this.imageLongClickListener);
			// Spinners never show on others' rows, whatever the status.
			holder.progress.setVisibility(View.GONE);

			RelativeLayout.LayoutParams imageParams = (RelativeLayout.LayoutParams) holder.image.getLayoutParams();
			imageParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			imageParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
			holder.image.setLayoutParams(imageParams);

			RelativeLayout.LayoutParams textParams = (RelativeLayout.LayoutParams) holder.textContainer.getLayoutParams();
			textParams.addRule(RelativeLayout.LEFT_OF, 0);
			textParams.addRule(RelativeLayout.RIGHT_OF, R.id.chat_image);
			holder.textContainer.setLayoutParams(textParams);

			holder.contentLayout.setGravity(Gravity.LEFT);
			holder.contentLayout.setBackgroundResource(R.drawable.chatfrom_content_normal);
			holder.senderName.setGravity(Gravity.LEFT);

			RelativeLayout.LayoutParams nameParams = (RelativeLayout.LayoutParams) holder.senderName.getLayoutParams();
			nameParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			nameParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

			RelativeLayout.LayoutParams contentParams = (RelativeLayout.LayoutParams) holder.contentLayout.getLayoutParams();
			contentParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
			contentParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

		}

		String type = item.getType();
		// File messages show a folder icon, an image thumbnail or a type icon. With no metadata
		// the file area is hidden, but the message is still set as its tag.
		if (type.equals("file")) {
			ChatMetaData meta = item.getMetaData();
			if(meta != null){
				holder.fileContainer.setVisibility(View.VISIBLE);
				String fileName = TextFormatter.getFileName(meta.getFullpath());
				// Any '/' left in the name is removed before it is shown and used for icon lookup.
				fileName = fileName.replace("/", "");
				if(meta.getDir() == 1){
					holder.fileImage.setImageResource(R.drawable.ic_dir);
				}else{
					if(FileUtils.isImageFile(fileName)){
						// Without a small-thumbnail URL the generic image icon is loaded instead.
						String url = meta.getThumbSmall();
						if(TextUtils.isEmpty(url)){
							com.squareup.picasso.Picasso.get().load(R.drawable.ic_img).into(holder.fileImage);
						}else{
							com.squareup.picasso.Picasso.get().load(url).placeholder(R.drawable.ic_img).error(R.drawable.ic_img).into(holder.fileImage);
						}
					}else{
						holder.fileImage.setImageResource(FileUtils.getFileIcon(context, fileName));
					}
				}
				holder.fileName.setText(fileName);
			}else{
				holder.fileContainer.setVisibility(View.GONE);
			}
			holder.fileContainer.setOnClickListener(this.fileClickListener);
			holder.fileContainer.setTag(item);
		} else {
			holder.fileContainer.setVisibility(View.GONE);
			// The listener is cleared so that a recycled row no longer fires file taps for a
			// non-file message.
			holder.fileContainer.setOnClickListener(null);
		}

		holder.text.setOnLongClickListener(textLongClickListener);


		if(item.isShowDateline()){
			holder.dateline.setVisibility(View.VISIBLE);
			holder.dateline.setText(TextFormatter.formatTime(item.getDateline(), context));
		}else{
			holder.dateline.setVisibility(View.GONE);
		}

		return view;
	}

	/**
	 * Told about taps on a message's parts.
	 */
	public interface ChatItemListener {
		void onFileClick(ChatMessage item);

		void onMemberClick(MemberData member);

		/**
		 * A long press on another member's avatar, which mentions that member.
		 */
		void onMemberLongClick(MemberData member);

		void onTextLongClick(String text);
	}

	/**
	 * Told when the user taps the fail icon of an own message to send it again.
	 */
	public interface ChatAdapterCallback {
		void onResend(ChatMessage item);
	}

	/**
	 * The views of one row, found once and stored as the row's tag.
	 */
	static class ChatViewHolder {
		TextView text;
		ImageView image;
		ProgressBar progress;
		ImageView fail;
		TextView dateline;
		RelativeLayout textContainer;
		LinearLayout contentLayout;
		TextView senderName;
		RelativeLayout fileContainer;
		ImageView fileImage;
		TextView fileName;
	}

	/**
	 * A tap on a file message; the message is the tag of the file area.
	 */
	private static class FileClickHandler implements View.OnClickListener {
		private final ChatListAdapter adapter;

		FileClickHandler(ChatListAdapter adapter) {
			this.adapter = adapter;
		}

		@Override
		public void onClick(View v) {
			// The instanceof check also rejects a null tag.
			if (adapter.itemListener != null && v.getTag() instanceof ChatMessage) {
				adapter.itemListener.onFileClick((ChatMessage) v.getTag());
			}
		}
	}

	/**
	 * A tap on an avatar; the member is the avatar's tag, null for senders not in the cache.
	 */
	private static class ImageClickHandler implements View.OnClickListener {
		private final ChatListAdapter adapter;

		ImageClickHandler(ChatListAdapter adapter) {
			this.adapter = adapter;
		}

		@Override
		public void onClick(View v) {
			if (adapter.itemListener != null && v.getTag() instanceof MemberData) {
				adapter.itemListener.onMemberClick((MemberData) v.getTag());
			}
		}
	}

	/**
	 * A long press on another member's avatar.
	 */
	private static class ImageLongClickHandler implements View.OnLongClickListener {
		private final ChatListAdapter adapter;

		ImageLongClickHandler(ChatListAdapter adapter) {
			this.adapter = adapter;
		}

		@Override
		public boolean onLongClick(View v) {
			if (adapter.itemListener != null && v.getTag() instanceof MemberData) {
				adapter.itemListener.onMemberLongClick((MemberData) v.getTag());
				// Returning true consumes the long press so that no tap follows; returning false
				// lets it continue.
				return true;
			}
			return false;
		}
	}

	/**
	 * A long press on a message's text, for example to copy it.
	 */
	private static class TextLongClickHandler implements View.OnLongClickListener {
		private final ChatListAdapter adapter;

		TextLongClickHandler(ChatListAdapter adapter) {
			this.adapter = adapter;
		}

		@Override
		public boolean onLongClick(View v) {
			if (adapter.itemListener != null) {
				// The cast holds because this handler is only set on the message text view.
				adapter.itemListener.onTextLongClick(((TextView) v).getText().toString());
				return true;
			}
			return false;
		}
	}

	/**
	 * A tap on the fail icon of an own message.
	 */
	private static class ResendClickHandler implements View.OnClickListener {
		private final ChatListAdapter adapter;
		private final ChatMessage item;

		ResendClickHandler(ChatListAdapter adapter, ChatMessage item) {
			this.adapter = adapter;
			this.item = item;
		}

		@Override
		public void onClick(View v) {
			if (adapter.callback != null) {
				adapter.callback.onResend(item);
			}
		}
	}
}
