/*
 * Serializable holder for a list of AgeEntity values, read and written through a getter and
 * setter.
 */
package com.mirira.happysongs.model;

import java.io.Serializable;
import java.util.List;

public class GsonAge implements Serializable {

    private List<AgeEntity> data;

    public List<AgeEntity> getData() {
        return data;
    }

    public void setData(List<AgeEntity> data) {
        this.data = data;
    }

}
