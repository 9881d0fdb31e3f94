package com.mirira.happysongs.model;

/**
 * The list version and notice of a song category.
 */
public class ClientVersion {
    private String list_ver;
    private String notes;

    public String getList_ver() {
        return list_ver;
    }

    public void setList_ver(String list_ver) {
        this.list_ver = list_ver;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }
}
