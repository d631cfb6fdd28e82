package com.velvovik.library.data;

import java.io.Serializable;

/**
 * A team (enterprise) the user belongs to, as a header of the library list; id 0 stands for the
 * user's personal libraries.
 */
public class TeamData implements Serializable {
    private int entId;
    private String name;

    public TeamData(int entId, String name) {
        this.entId = entId;
        this.name = name;
    }

    public int getEntId() {
        return entId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
