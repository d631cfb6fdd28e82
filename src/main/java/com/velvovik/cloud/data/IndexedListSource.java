/*
 * A list source that also carries a position number and a label, both fixed at construction with
 * no setters.
 */
package com.velvovik.cloud.data;

public class IndexedListSource extends ListSource {
    private int position;
    private String label;

    public IndexedListSource(int position, String label, String name, ListType type) {
        super(name, type);
        this.position = position;
        this.label = label;
    }

    public int getPosition() {
        return position;
    }

    public String getLabel() {
        return label;
    }
}
