package com.velvovik.library.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * A group of picker items shown as one entry of the image picker's folder list.
 */
public class Folder implements Serializable {
    private static final long serialVersionUID = 1L;

    public String name;
    /** Directory of the items, or null for the "all" groups. */
    public String path;
    /** The first item, shown as the folder's thumbnail. */
    public ImageItem cover;
    public ArrayList<ImageItem> images = new ArrayList<>();
    /** The cover's type: 1 when the thumbnail comes from a video, else 0. */
    public int type;
}
