package com.velvovik.library.data;

/**
 * A library (mount) as the navigation drawer and the library chat show it: its name, ids, kind,
 * chat and the user's permissions in it.
 */
public class LibraryData {
    /** type: the user's own library. */
    public static final int TYPE_PERSONAL = 0;
    /** type: a library of a team (enterprise). */
    public static final int TYPE_TEAM = 1;

    private String name;
    private int mountId;
    private int entId;
    private int type;
    private int chatId;
    private FileInfo propertyData;

    public LibraryData() {
    }

    public LibraryData(int mountId, String name, int entId, int type) {
        this.mountId = mountId;
        this.name = name;
        this.entId = entId;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getMountId() {
        return mountId;
    }

    public void setMountId(int mountId) {
        this.mountId = mountId;
    }

    /**
     * The team (enterprise) the library belongs to; 0 for a personal library.
     */
    public int getEntId() {
        return entId;
    }

    public void setEntId(int entId) {
        this.entId = entId;
    }

    /**
     * TYPE_PERSONAL or TYPE_TEAM.
     */
    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    /**
     * The id of the library's chat; the mount id when none was set.
     */
    public int getChatId() {
        return chatId != 0 ? chatId : mountId;
    }

    public void setChatId(int chatId) {
        this.chatId = chatId;
    }

    /**
     * The user's permissions in the library (none granted when unknown).
     */
    public FileInfo getPropertyData() {
        if (propertyData == null) {
            propertyData = new FileInfo();
        }
        return propertyData;
    }

    public void setPropertyData(FileInfo propertyData) {
        this.propertyData = propertyData;
    }
}
