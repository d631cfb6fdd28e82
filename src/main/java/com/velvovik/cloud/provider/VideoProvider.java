/*
 * Lists videos from the MediaStore video table on external storage and returns a MediaItem for
 * each one whose path lies inside a selected first-level folder under EXTERNAL_DIR, optionally
 * only those whose datetaken is newer than since. The result is null when context is null or the
 * query yields no cursor; otherwise it is a list, which may be empty.
 */
package com.velvovik.cloud.provider;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.provider.MediaStore.MediaColumns;

import com.velvovik.cloud.VelvovikConfig;
import com.velvovik.library.api.ListSource;
import com.velvovik.library.data.MediaItem;

import java.util.ArrayList;
import java.util.List;

/**
 * 手机中指定的媒体系统文件
 */

public class VideoProvider implements ListSource {
	private Context context;
	public VideoProvider(Context context){
		this.context=context;
	}

	@Override
	public List<?> fetch(String folders, String separator,long since) {
		if(context==null){
			return null;
		}
		List<MediaItem> list = null;
		Cursor cursor = null;
		// No sort order is passed, so rows come back in the provider's default order.
		String order = null;
		String selection = null;
		// A negative since means no time filter; the filter reads the "datetaken" column of
		// the video table.
		if(since>-1){
			selection ="datetaken"+">"+since;
		}
		cursor = context.getContentResolver().query(
				MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, selection,
				null, order);
		if (null != cursor) {
			list = new ArrayList<MediaItem>();
			try {
			while (cursor.moveToNext()) {
				String fullPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaColumns.DATA));
				if(fullPath.indexOf(VelvovikConfig.EXTERNAL_DIR)!=0){
					continue;
				}
				// Drops EXTERNAL_DIR and the slash after it: for EXTERNAL_DIR followed by
				// /DCIM/a.mp4, filePath is DCIM/a.mp4 and arr is [DCIM, a.mp4]. A file placed
				// directly in EXTERNAL_DIR gives an arr of length 1 and is skipped below.
				String filePath = fullPath.substring(VelvovikConfig.EXTERNAL_DIR.length()+1);
				String arr[] = filePath.split("/");
				// Keeps a file only when its first folder under EXTERNAL_DIR appears as a
				// separator-delimited entry in folders.
				if(arr.length<2 || ((separator+folders+separator).indexOf(separator+VelvovikConfig.EXTERNAL_DIR+"/"+arr[0]+separator)==-1)){
					continue;
				}
				long oDate = cursor.getLong(cursor.getColumnIndexOrThrow(MediaColumns.DATE_MODIFIED));
				long oSize = cursor.getLong(cursor.getColumnIndexOrThrow(MediaColumns.SIZE));

				// The item keeps the full path rather than the path relative to EXTERNAL_DIR.
				MediaItem item = new MediaItem(fullPath,oDate,oSize);
				list.add(item);
			}
			} finally {
				// The finally block closes the cursor even when a column lookup throws.
				cursor.close();
			}
		}
		return list;
	}

}
