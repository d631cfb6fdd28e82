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
	public List<?> fetch(String host, String dir,long orderByTime) {
		if(context==null){
			return null;
		}
		List<MediaItem> list = null;
		Cursor cursor = null;
		String order = null;
		String selection = null;
		// A negative orderByTime means no time filter; the filter reads the "datetaken" column of
		// the video table.
		if(orderByTime>-1){
			selection ="datetaken"+">"+orderByTime;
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
				String filePath = fullPath.substring(VelvovikConfig.EXTERNAL_DIR.length()+1);
				String arr[] = filePath.split("/");
				// Keeps a file only when its first folder under EXTERNAL_DIR appears as a
				// dir-delimited entry in host.
				if(arr.length<2 || ((dir+host+dir).indexOf(dir+VelvovikConfig.EXTERNAL_DIR+"/"+arr[0]+dir)==-1)){
					continue;
				}
				long oDate = cursor.getLong(cursor.getColumnIndexOrThrow(MediaColumns.DATE_MODIFIED));
				long oSize = cursor.getLong(cursor.getColumnIndexOrThrow(MediaColumns.SIZE));

				MediaItem item = new MediaItem(fullPath,oDate,oSize);
				list.add(item);
			}
			} finally {
				cursor.close();
			}
		}
		return list;
	}

}
