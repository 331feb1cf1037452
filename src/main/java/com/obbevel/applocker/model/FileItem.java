package com.obbevel.applocker.model;

/**
 * A file shown as a list item: its path, display name, size in bytes and checked state.
 */
public class FileItem {
    private String mPath;
    private String mName;
    private long mSize;
    private boolean mChecked;

    public FileItem() {
    }

    public FileItem(String path, String name, long size) {
        mPath = path;
        mName = name;
        mSize = size;
    }

    public String getPath() {
        return mPath;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public long getSizeValue() {
        return mSize;
    }

    public boolean isChecked() {
        return mChecked;
    }

    public void setChecked(boolean checked) {
        mChecked = checked;
    }
}
