package com.velvovik.cloud.data;

/**
 * A file or folder on the phone, as the upload pickers list it and hand it to FileUploader. The
 * path is the file's absolute path (getPath, getFilePath and getLocalPath all give it). A header
 * item is the "back to the parent folder" row a list puts first.
 */
public class LocalFile {
    private String fileName;
    private String filePath;
    private long fileSize;
    private boolean directory;
    private long lastModified;
    private boolean selected;
    private boolean header;

    public LocalFile() {
    }

    public LocalFile(String fileName, long fileSize, String filePath, boolean directory, long lastModified) {
        this.fileName = fileName;
        this.fileSize = fileSize;
        this.filePath = filePath;
        this.directory = directory;
        this.lastModified = lastModified;
    }

    public String getName() {
        return fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getPath() {
        return filePath;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getLocalPath() {
        return filePath;
    }

    public void setLocalPath(String localPath) {
        this.filePath = localPath;
    }

    public long getSize() {
        return fileSize;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public boolean isDirectory() {
        return directory;
    }

    public boolean isFile() {
        return !directory;
    }

    /**
     * Time of the last change, in milliseconds.
     */
    public long getModifiedTime() {
        return lastModified;
    }

    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    public boolean isHeader() {
        return header;
    }

    public void setHeader(boolean header) {
        this.header = header;
    }

    /**
     * True for the header row that leads back to the parent folder.
     */
    public boolean isParentFolder() {
        return header;
    }
}
