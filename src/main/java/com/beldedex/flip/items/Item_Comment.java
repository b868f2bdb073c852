/*
 * Holds one comment and its like state. Its constructor rewrites the creation timestamp into a
 * shorter display form. toggleLiked keeps liked and the likes count in step when the user taps
 * like. Item_Post extends it, so posts get the same date handling and like logic.
 */
package com.beldedex.flip.items;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Item_Comment {
    protected String ptid;
    protected String tlid;
    protected String autorFullName;
    protected String autorAvatar;
    protected String autorColor;
    protected String body;
    protected String created;
    protected String updated;
    protected String parent;
    protected String ip;
    protected String eliminado;
    protected Boolean liked;
    protected int likes;
    protected String like_type;

    public Item_Comment(String ptid,
                        String tlid,
                        String autorFullName,
                        String autorAvatar,
                        String autorColor,
                        String body,
                        String created,
                        String updated,
                        String parent,
                        String ip,
                        String eliminado,
                        Boolean liked,
                        int likes,
                        String like_type) {
        this.ptid = ptid;
        this.tlid = tlid;
        this.autorFullName = autorFullName;
        this.autorAvatar = autorAvatar;
        this.autorColor = autorColor;
        this.body = body;
        // setCreated assigns created again, but this first assignment means the field already
        // holds the raw text if parsing fails there.
        this.created = created;
        // Expects the server form with seconds, for example "yyyy-MM-dd HH:mm:ss". It converts
        // that to day-month-year with hours and minutes only, dropping the seconds.
        setCreated(created, "yyyy-MM-dd HH:mm:ss");
        this.updated = updated;
        this.parent = parent;
        this.ip = ip;
        this.eliminado = eliminado;
        this.liked = liked;
        this.likes = likes;
        this.like_type = like_type;
    }

    public String getPtid() {
        return ptid;
    }

    public String getTlid() {
        return tlid;
    }

    public String getAutorFullName() {
        return autorFullName;
    }

    public String getAutorAvatar() { return autorAvatar; }

    public String getAutorColor() { return autorColor; }

    /**
     * Requires autorAvatar to be non-null. An empty string is what counts as having no avatar.
     */
    public Boolean hasAvatar() { return autorAvatar.length() > 0; }

    public String getBody() {
        return body;
    }

    public String getCreated() {
        return created;
    }

    public String getUpdated() {
        return updated;
    }

    public String getParent() {
        return parent;
    }

    public String getIp() {
        return ip;
    }

    /**
     * Only the exact string "1" marks a comment as deleted. Null, "0", "true" or any other value
     * give false.
     */
    public Boolean isEliminado() {
        return "1".equals(eliminado);
    }

    public Boolean isLiked() { return this.liked; }

    public int getLikes() { return this.likes; }

    public String getLikeType() { return this.like_type; }

    /**
     * Flips the flag and moves the count by one to match. For example, liked false with likes 4
     * becomes liked true with 5, and toggling again gives false with 4. liked must not be null,
     * because negating it unboxes it.
     */
    public void toggleLiked(){
        this.liked = !this.liked;
        this.likes += (this.liked) ? 1 : -1;
    }

    public void setLiked(Boolean liked) {
        this.liked = liked;
    }

    public void setLikes(int likes) {
        this.likes = likes;
    }

    public void setLikeType(String like_type) {
        this.like_type = like_type;
    }

    /**
     * On success, created holds the reformatted text. If the input doesn't match format_string, a
     * ParseException is caught, logged, and created keeps the raw input unchanged, so callers can
     * receive either form. Both formats use the default time zone, so no hour shift is applied.
     */
    public void setCreated(String created, String format_string) {
        this.created = created;
        SimpleDateFormat sdf = new SimpleDateFormat(format_string);
        try {
            Date strDate = sdf.parse(created);
            SimpleDateFormat newFormat = new SimpleDateFormat("dd-MM-yyyy HH:mm");
            this.created = newFormat.format(strDate);
        } catch (ParseException e) {
            e.printStackTrace();
            Log.e("DATE ERROR", "Error formateando fecha "+created+" al formato '"+format_string+"'");
        }
    }
}
