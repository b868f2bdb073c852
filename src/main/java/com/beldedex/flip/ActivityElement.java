/*
 * Models one entry of an activity list together with its download and local-file state. A plain
 * instance keeps is_title true and so serves as a heading. Subclasses clear that flag and override
 * getType and getDownloadType to describe real activities. The is_local flag and filename change
 * together through setLocal and setNotLocal.
 */
package com.beldedex.flip;

import com.beldedex.flip.utils.downloads.DownloadsManager;

public class ActivityElement {
    protected Boolean is_title = true;
    protected Boolean is_local = false;
    protected Boolean downloable = false;
    protected String aid, title, post_title, description, image;
    protected String filename = null;
    protected Boolean downloading;
    protected String cid;
    protected Integer order;
    protected String tags;
    /**
     * Stores is_local as given but leaves filename null, since only setLocal records a file name.
     * An element built with is_local true therefore reports isLocal() true and getFilename() null.
     */
    public ActivityElement(String aid, String title, String post_title,
                           String description, String image, Boolean downloading,
                           String tags, Boolean is_local, String cid, Integer order){
        this.aid = aid;
        this.title = title;
        this.post_title = post_title;
        this.description = description;
        this.image = image;
        this.downloading = downloading;
        this.tags = tags;
        this.is_local = is_local;
        this.cid = cid;
        this.order = order;
    }
    public String getAid() {
        return aid;
    }

    public String getTitle() {
        return title;
    }

    public String getPostTitle() {
        return post_title;
    }

    /**
     * Joins the two parts with one space, so "Unit 1" and "Intro" give "Unit 1 Intro". A null part
     * is formatted as the text null.
     */
    public String getFullTitle() {
        return String.format("%s %s", title, post_title);
    }

    public String getDescription() {
        return description;
    }

    public String getImage() {
        return image;
    }

    public Boolean getDownloading(){
        return downloading;
    }

    public void setDownloading(Boolean downloading){
        this.downloading = downloading;
    }

    public String getTags(){
        return tags;
    }

    public void setTags(String tags){
        this.tags = tags;
    }

    public Boolean isTitle() {
        return is_title;
    }

    public void setLocal(String filename){
        this.is_local = true;
        this.filename = filename;
    }

    public void setNotLocal(){
        this.is_local = false;
        this.filename = null;
    }

    public Boolean isLocal(){
        return is_local;
    }

    public String getFilename() {
        return filename;
    }
    public String getCid(){
        return cid;
    }

    public Integer getOrder(){
        return order;
    }

    public DownloadsManager.DownloadType getDownloadType() {
        return DownloadsManager.DownloadType.File;
    }

    /**
     * A local copy makes the element count as downloadable even when downloable is false.
     */
    public Boolean isDownloable() {
        return downloable || is_local;
    }
    public String getType(){
        return null;
    }
}
