/*
 * A file-list row: bindViews finds the child views after inflation, and bindFileData fills them
 * for one file in normal or select mode. flashSelected highlights the row for 500 ms. The info
 * button opens FileAttributeActivity with a FileItem2 copy of the file's fields.
 */
package com.velvovik.cloud.adapter;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvovik.cloud.R;
import com.velvovik.library.data.FileData;
import com.velvovik.library.data.MountPropertyData;
import com.velvovik.library.image.ImageLoader;
import com.velvovik.library.util.FileUtils;
import com.velvovik.library.util.TextFormatter;

public class FileItemView extends RelativeLayout {
	Context context;
	private FileData fileData;
	private ImageView checkBox;
	private ImageView picView;
	private TextView nameView;
	private TextView sizeView;
	private TextView dateView;
	private Button infoButton;
	/**
	 * Created on the constructing thread; the highlight reset is posted to it.
	 */
	private Handler handler;

	public FileItemView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		handler = new Handler();
	}

	/**
	 * The layout must contain these ids; bindFileData before onFinishInflate would find these
	 * fields null.
	 */
	private void bindViews() {
		checkBox = (ImageView) findViewById(R.id.file_item_check);
		picView = (ImageView) findViewById(R.id.file_item_pic);
		nameView = (TextView) findViewById(R.id.file_item_name);
		dateView = (TextView) findViewById(R.id.file_item_dateline);
		sizeView = (TextView) findViewById(R.id.file_item_size);
		infoButton=(Button) findViewById(R.id.file_item_info_btn);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		bindViews();
	}

	public void flashSelected() {
		setBackgroundColor(getResources().getColor(R.color.list_selected));
		// After 500 ms the background goes to transparent, not to whatever it was before.
		handler.postDelayed(new HighlightResetTask(this), 500);
	}


	public void bindFileData(final FileData fileData, Boolean selectMode, 
			ImageLoader imageLoader, final MountPropertyData accessManage) {
		// A null file leaves the row showing its previous binding.
		if (fileData == null) {
			return;
		}

		this.fileData = fileData;
		checkBox.setVisibility(selectMode ? View.VISIBLE : View.GONE);
		
		if(selectMode){
			if (fileData.isChecked()) {
				checkBox.setImageResource(R.drawable.checkbox_checked);
			} else {
				checkBox.setImageResource(R.drawable.checkbox_normal);
			}
		}else{
			// Outside select mode the check flag is cleared on the data itself, so each rebound
			// row drops its earlier selection.
			fileData.setChecked(false);
			this.setClickable(false);
			checkBox.setImageResource(R.drawable.checkbox_normal);
		}

		nameView.setText(fileData.getFilename());
		// Clears any background drawable left on the icon by an earlier binding.
		picView.setBackgroundDrawable(null);
		RelativeLayout.LayoutParams nameParams = (RelativeLayout.LayoutParams) nameView.getLayoutParams();
		// Places the name at the top of the icon; passing 0 removes centring.
		nameParams.addRule(RelativeLayout.ALIGN_TOP, R.id.file_item_pic);
		nameParams.addRule(RelativeLayout.CENTER_VERTICAL, 0);
		
		infoButton.setVisibility(selectMode?View.GONE:View.VISIBLE);
		// A new listener per bind captures this row's file and access data.
		infoButton.setOnClickListener(new FileItemClickListener(this, fileData,accessManage));
		
		if (fileData.getDir() != 1) {
			// The type icon shows first; for image extensions the loader then loads the thumbnail
			// URL into the same view.
			picView.setImageResource(fileData.getIconRes(context));
			boolean isImage = false;
			for (String t : FileUtils.IMAGE_EXTENSIONS) {
				if (t.equals(FileUtils.getExtension(fileData.getFilename()))) {
					isImage = true;
					break;
				}
			}

			if (isImage) {
				imageLoader.loadImage(fileData.getThumbnailUrl(), picView, false);
			}
			sizeView.setVisibility(View.VISIBLE);
			// The trailing comma separates the size from the date text.
			sizeView.setText(TextFormatter.formatFileSize(context, fileData.getFilesize()) + ",");
		} else {
			picView.setImageResource(R.drawable.ic_dir);
			sizeView.setVisibility(View.GONE);
		}
		dateView.setVisibility(View.VISIBLE);
		// The dateline is multiplied by 1000L as seconds to milliseconds, and the long literal
		// keeps the product out of int arithmetic.
		dateView.setText(TextFormatter.formatDate(fileData.getDateline() * 1000L,"yyyy-MM-dd HH:mm", context));
	}

	public FileData getFileData() {
		return fileData;
	}

	/**
	 * Puts back the normal background after flashSelected.
	 */
	private static class HighlightResetTask implements Runnable {
		private final FileItemView view;

		HighlightResetTask(FileItemView view) {
			this.view = view;
		}

		@Override
		public void run() {
			view.setBackgroundColor(android.graphics.Color.TRANSPARENT);
		}
	}

	/**
	 * The row's info button: opens the attributes screen of the row's file.
	 */
	private static class FileItemClickListener implements View.OnClickListener {
		private final FileItemView view;
		private final FileData fileData;
		private final MountPropertyData accessManage;

		FileItemClickListener(FileItemView view, FileData fileData, MountPropertyData accessManage) {
			this.view = view;
			this.fileData = fileData;
			this.accessManage = accessManage;
		}

		@Override
		public void onClick(View v) {
			// Copies the file's fields into a FileItem2, which is passed as the "filedata" extra.
			com.velvovik.cloud.data.FileItem2 item = new com.velvovik.cloud.data.FileItem2();
			item.setMountId(fileData.getMountId());
			item.setFullPath(fileData.getFullpath());
			item.setFileName(fileData.getFilename());
			item.setFileHash(fileData.getFilehash());
			item.setFileSize(fileData.getFilesize());
			item.setDirFlag(fileData.getDir());
			android.content.Intent intent = new android.content.Intent(view.context,
					com.velvovik.cloud.activitys.FileAttributeActivity.class);
			intent.putExtra("filedata", item);
			view.context.startActivity(intent);
		}
	}

}
