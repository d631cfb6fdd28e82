/*
 * Lists media-store audio files, optionally only those modified after a millisecond time, that sit
 * inside one of the named folders directly under the configured external root, and returns them as
 * MediaItems of path, modification time and size; null means there was no context or no cursor.
 */
package com.velvovik.cloud.provider;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.velvovik.cloud.VelvovikConfig;
import com.velvovik.library.api.ListSource;
import com.velvovik.library.data.MediaItem;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the audio files of the media store whose first folder below the local root
 * is one of the folders named in the given root string.
 */
public class AudioFileLoader implements ListSource {
	private Context context;

	public AudioFileLoader(Context context) {
		this.context = context;
	}

	@Override
	public List<?> fetch(String folders, String separator, long since) {
		if (context == null)
			return null;

		// date_modified is in seconds, hence the scaling; since=5000 yields
		// date_modified*1000>5000, and a negative since lists all rows.
		String selection = since > -1L ? "date_modified*1000>" + since : null;

		Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, selection, null, null);
		if (cursor == null) {
			return null;
		}

		List<MediaItem> list = new ArrayList<MediaItem>();
		try {
		while (cursor.moveToNext()) {
			String fullPath = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
			if (fullPath.indexOf(VelvovikConfig.EXTERNAL_DIR) != 0)
				continue;

			String relativePath = fullPath.substring(VelvovikConfig.EXTERNAL_DIR.length() + 1);
			String[] pathArray = relativePath.split("/");
			// Wrapping both sides in separators matches whole entries only, and each entry must be
			// the root plus /folder; a file directly in the root, with one path part, is skipped.
			if ((pathArray.length < 2) || ((separator + folders + separator).indexOf(separator + VelvovikConfig.EXTERNAL_DIR + "/" + pathArray[0] + separator) == -1))
				continue;

			long dateModified = cursor.getLong(cursor.getColumnIndexOrThrow("date_modified"));
			long size = cursor.getLong(cursor.getColumnIndexOrThrow("_size"));

			MediaItem item = new MediaItem(fullPath, dateModified, size);
			list.add(item);
		}
		} finally {
			cursor.close();
		}
		return list;
	}
}
