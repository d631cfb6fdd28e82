/*
 * Mutable value holding one transfer task's metadata and progress. Every field is public and set
 * by the constructor, and identity comes from taskId alone.
 */
package com.velvovik.cloud.manager;

public class DownloadTask {

	public long taskId;
	public String fileName;
	public String uri;
	public String mimeType;
	public String title;
	public int status;
	public int type;
	public long lastModified;
	public String fileHash;
	public long currentBytes;
	public long totalBytes;
	public int operation;
	public String serverPath;
	public int mountId;
	public int sync;
	public String hid;
	public long createdAt;
	public int ownerType;
	public String dialogId;
	public int entId;

	/**
	 * Parameter order differs from field order: uri comes before fileName, and serverFullPath is
	 * stored in serverPath.
	 */
	public DownloadTask(long taskId, String uri, String fileName, String mimeType, String title, int status, int type,
						long lastModified, String fileHash, long currentBytes, long totalBytes, int operation,
						String serverFullPath, int mountId, int sync, String hid, long createdAt, int ownerType, String dialogId, int entId) {
		this.taskId = taskId;
		this.fileHash = fileHash;
		this.totalBytes = totalBytes;
		this.currentBytes = currentBytes;
		this.lastModified = lastModified;
		this.type = type;
		this.status = status;
		this.title = title;
		this.uri = uri;
		this.mimeType = mimeType;
		this.fileName = fileName;
		this.operation = operation;
		this.serverPath = serverFullPath;
		this.mountId = mountId;
		this.sync = sync;
		this.hid = hid;
		this.createdAt = createdAt;
		this.ownerType = ownerType;
		this.dialogId = dialogId;
		this.entId = entId;
	}

	@Override
	public String toString() {
		// Debug dump with one field per line under m-prefixed labels. It leaves out operation,
		// sync, createdAt and ownerType.
		String str = "mId is:" + taskId + "\n";
		str += "mFilehash is:" + fileHash + "\n";
		str += "mTotalBytes is:" + totalBytes + "\n";
		str += "mCurrentBytes is:" + currentBytes + "\n";
		str += "mLastModify is:" + lastModified + "\n";
		str += "mType is:" + type + "\n";
		str += "mStatus is:" + status + "\n";
		str += "mTitle is:" + title + "\n";
		str += "mUri is:" + uri + "\n";
		str += "mMimeType is:" + mimeType + "\n";
		str += "mFileName is:" + fileName + "\n";
		str += "mServerPath is:" + serverPath + "\n";
		str += "mMountId is:" + mountId + "\n";
		str += "mHid is:" + hid + "\n";
		str += "mDialogId is:" + dialogId + "\n";
		str += "mEntId is:" + entId + "\n";
		return str;
	}

	@Override
	public boolean equals(Object o) {
		// Two tasks are equal when their taskId matches, whatever their progress or other fields,
		// so collections treat a refreshed copy as the same task. Null and objects of other
		// classes are never equal.
		if (!(o instanceof DownloadTask)) {
			return false;
		}
		DownloadTask downloadTask = (DownloadTask) o;
		if (downloadTask.taskId == this.taskId) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Boxed Long hash, i.e. (int)(taskId ^ (taskId >>> 32)). It stays consistent with equals
		// because both use only taskId.
		Long id = this.taskId;
		return id.hashCode();
	}

}
