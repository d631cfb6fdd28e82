/*
 * Common view of a listed item: its id, display name and type code.
 */
package com.velvovik.cloud.data;

public interface ItemInfo {
    public int getItemId();

    public String getItemName();

    public int getItemType();
}
