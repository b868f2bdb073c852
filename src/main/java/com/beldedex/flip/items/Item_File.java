package com.beldedex.flip.items;

/**
 * One downloadable file of a course; url is the full download address without a query string.
 */
public class Item_File {

    String fileID;
    String title;
    String description;
    String size;
    String url;
    String tags;

    public Item_File(String fileID, String title, String description, String size, String url, String tags){

        this.fileID = fileID;
        this.title = title;
        this.description = description;
        this.size = size;
        this.url = url;
        this.tags = tags;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getSize() {
        return size;
    }

    public String getUrl() {
        return url;
    }

    public String getTags() {
        return tags;
    }
}
