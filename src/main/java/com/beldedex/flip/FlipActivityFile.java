/*
 * Models one downloadable file entry in an activity list. The constructor passes the shared
 * display fields to ActivityElement and marks the entry local only when a local path is given. It
 * also keeps the file's size, identifiers and a per-user download count, which isDownloaded reads
 * and addDownload increments.
 */
package com.beldedex.flip;

import com.beldedex.flip.utils.downloads.DownloadsManager;

public class FlipActivityFile extends ActivityElement {

    public static final String FILE = "file";

    private Long size;
    private String fs3id, url;
    private Integer downloads_user;

    public FlipActivityFile(String fs3id, String title, String date, String end_date, String info, String description, Long size, String icon_url, Integer downloads_user, String url, String color, String local, Integer order) {
        super(title, end_date, info, description, icon_url, false, color, (local != null), date, order);

        this.fs3id = fs3id;
        this.url = url;
        this.size = size;
        this.downloads_user = downloads_user;

        this.is_title = false;
        if (local != null) {
            setLocal(local);
        }
    }

    public String getFs3id() {
        return fs3id;
    }

    public String getUrl() {
        return url;
    }

    public Long getSize() {
        return size;
    }

    /**
     * Converts bytes to MB with two decimals, e.g. 3145728 bytes gives "3.00 MB". The decimal
     * separator follows the default locale, and a null size throws on unboxing.
     */
    public String getSizeString() {
        return String.format("%.2f MB", size / Math.pow(1024, 2));
    }

    /**
     * True once the user's count is above zero; a null count throws here and in addDownload.
     */
    public Boolean isDownloaded() {
        return downloads_user > 0;
    }

    public void addDownload() {
        downloads_user++;
    }

    public Integer getDownloads() {
        return downloads_user;
    }

    @Override
    public DownloadsManager.DownloadType getDownloadType() {
        return DownloadsManager.DownloadType.File;
    }

    @Override
    public String getType() {
        return FILE;
    }
}
