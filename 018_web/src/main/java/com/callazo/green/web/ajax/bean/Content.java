package com.callazo.green.web.ajax.bean;

/**
 * One content value of a tree item sent to the page: its key, its value and whether the page may
 * edit it.
 */
public class Content {

    private String key;
    private String value;
    private boolean editable;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }
}
