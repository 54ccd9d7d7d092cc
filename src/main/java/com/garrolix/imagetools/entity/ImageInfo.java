/*
 * Holds an image's width, height and file size as plain mutable fields, read and written through
 * getters and setters with no validation. A new instance starts with all three at zero.
 */
package com.garrolix.imagetools.entity;

import com.garrolix.libs.java.annotations.NotProguard;

@NotProguard
public class ImageInfo {
    private int width;
    private int height;
    private long fileSize;


    @NotProguard
    public long getFileSize() {
        return fileSize;
    }

    @NotProguard
    public int getHeight() {
        return height;
    }

    @NotProguard
    public int getWidth() {
        return width;
    }

    @NotProguard
    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    @NotProguard
    public void setHeight(int height) {
        this.height = height;
    }

    @NotProguard
    public void setWidth(int width) {
        this.width = width;
    }
}
