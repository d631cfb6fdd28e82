/*
 * Base for list sources, holding a name and a ListType fixed at construction; subclasses add
 * either a position and label or a tag.
 */
package com.velvovik.cloud.data;

public abstract class ListSource {
    private String name;
    private ListType type;

    public ListSource(String name, ListType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public ListType getType() {
        return type;
    }

    /**
     * Each source carries exactly one of these kinds, chosen when it is constructed.
     */
    public enum ListType {
        /**
         * 指向上传文件的列表
         */
        UPLOAD_FILE_LIST,
        /**
         * 指向上传对话框的消息列表
         */
        UPLOAD_DIALOG_MESSAGE,
        /**
         * 缓存列表
         */
        CACHE_FILE_LIST,
        /**
         * 缓存预览
         */
        CACHE_SINGLE_PREVIEW_FILE_WITH_DIALOG,
    }

}
