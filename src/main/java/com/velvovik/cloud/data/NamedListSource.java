package com.velvovik.cloud.data;

/**
 * A list source identified by a string tag.
 */
public class NamedListSource extends ListSource {
    private String tag;

    public NamedListSource(String tag, String name, ListType type) {
        super(name, type);
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
