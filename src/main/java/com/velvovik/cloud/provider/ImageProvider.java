package com.velvovik.cloud.provider;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.provider.MediaStore.MediaColumns;

import com.velvovik.cloud.VelvovikConfig;
import com.velvovik.library.api.ListSource;
import com.velvovik.library.data.ImageItem;
import com.velvovik.library.util.AppLog;

import java.util.ArrayList;
import java.util.List;

/**
 * 手机中指定的媒体系统文件
 */

public class ImageProvider implements ListSource {
	private Context context;
	public ImageProvider(Context context){
		this.context=context;
	}

	@Override
	public List<?> fetch(String folders, String separator,long since) {
		if(context==null){
			return null;
		}
		List<ImageItem> list = null;
		Cursor cursor = null;
		String order = null;
		String selection =null;
		order = MediaStore.Images.Media.DATE_TAKEN + " DESC";
		// A negative since means no time filter; otherwise only images taken strictly after
		// that value are returned.
		if(since>-1){
			selection ="datetaken"+">"+since;
		}
		
		cursor = context.getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, selection,
				null, order);
		if (null != cursor) {
			list = new ArrayList<ImageItem>();
			String oTitle;
			String oFilePath;
			String oDisplayName;
			String oMineType;
			String oDate;
			long oSize;
			int oAutoId;
			long oTime;
			try {
			while (cursor.moveToNext()) {
				String fullPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaColumns.DATA));
				// Skips any file whose path does not begin with the external directory.
				if(fullPath.indexOf(VelvovikConfig.EXTERNAL_DIR)!=0){
					continue;
				}
				// The +1 drops the separator after the external directory, so arr[0] is the first
				// folder below it.
				String filePath = fullPath.substring(VelvovikConfig.EXTERNAL_DIR.length()+1);
				String arr[] = filePath.split("/");
				// Keeps only files at least one folder deep whose first folder, written as
				// EXTERNAL_DIR/folder and wrapped in separator on both sides, occurs inside
				// separator+folders+separator; separator delimits the entries of folders, so a folder
				// must match a whole entry.
				if(arr.length<2 || ((separator+folders+separator).indexOf(separator+VelvovikConfig.EXTERNAL_DIR+"/"+arr[0]+separator)==-1)){
					continue;
				}
				oTitle = cursor.getString(cursor.getColumnIndexOrThrow(MediaColumns.TITLE));
				oFilePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaColumns.DATA));
				oDisplayName = cursor.getString(cursor.getColumnIndexOrThrow(MediaColumns.DISPLAY_NAME));
				oMineType = cursor.getString(cursor.getColumnIndexOrThrow(MediaColumns.MIME_TYPE));
				oDate = cursor.getString(cursor.getColumnIndexOrThrow(MediaColumns.DATE_MODIFIED));
				oSize = cursor.getLong(cursor.getColumnIndexOrThrow(MediaColumns.SIZE));
				oTime = cursor.getLong(cursor.getColumnIndexOrThrow(Media.DATE_TAKEN));
				oAutoId = cursor.getInt(cursor.getColumnIndexOrThrow(MediaColumns._ID));
				ImageItem item = new ImageItem(oAutoId, oTitle, oFilePath, oDisplayName, oMineType, oDate, oSize, oTime);
				AppLog.logTrace("getList add:"+fullPath);
				list.add(item);
			}
			} finally {
				cursor.close();
			}
		}
		return list;
	}

}
