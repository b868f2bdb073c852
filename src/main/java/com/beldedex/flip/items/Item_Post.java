/*
 * Forum post built on Item_Comment. It adds a subject, course id and name, a comment count,
 * attached files and images, and an unread flag. The comment and posting permissions are read live
 * from the Activity_Course_Recycle.Timeline object passed in, not copied, so changes to that
 * timeline show up in hasComments, canComment and canPost.
 */
package com.beldedex.flip.items;

import com.beldedex.flip.activities.Activity_Course_Recycle;

public class Item_Post extends Item_Comment {
    private String subject;
    private String cid;
    private String curso;
    private int comments;
    private Activity_Course_Recycle.Timeline timeline;
    private Item_Post_File[] files;
    private Item_Post_File[] images;
    private Boolean unread;


    public Item_Post(String ptid,
                     String tlid,
                     String autorFullName,
                     String autorAvatar,
                     String autorColor,
                     String subject,
                     String body,
                     String created,
                     String updated,
                     String parent,
                     String ip,
                     String eliminado,
                     String cid,
                     String curso,
                     Boolean unread,
                     Boolean liked,
                     int likes,
                     String like_type,
                     int comments,
                     Activity_Course_Recycle.Timeline timeline,
                     Item_Post_File[] files,
                     Item_Post_File[] images) {
        // The parent constructor reformats created, so getCreated returns the short display form
        // or, if parsing failed, the raw text.
        super(ptid, tlid, autorFullName, autorAvatar, autorColor, body, created, updated, parent, ip, eliminado, liked, likes, like_type);
        this.subject = subject;
        this.cid = cid;
        this.curso = curso;
        this.unread = unread;
        this.comments = comments;
        this.timeline = timeline;
        this.files = files;
        this.images = images;
    }

    public String getSubject() {
        return subject;
    }

    public String getCid() {
        return cid;
    }

    public String getCurso() {
        return curso;
    }

    public int getComments() {
        return comments;
    }

    public Boolean getUnread() { return this.unread; }

    public Boolean hasComments() {
        // Requires a non-null timeline. The three permission getters read its fields at call time.
        return timeline.has_comments;
    }

    public Boolean canComment() {
        return timeline.students_can_comment;
    }

    public Boolean canPost() {
        return timeline.students_can_post;
    }

    public Item_Post_File[] getFiles() {
        return files;
    }

    public Item_Post_File[] getImages() {
        return images;
    }

    /**
     * files and images must be non-null arrays. An empty array is how "no attachments" is
     * expressed.
     */
    public Boolean hasImages() { return images.length > 0; }

    public Boolean hasFiles() { return files.length > 0; }

    /**
     * Overwrites the count outright rather than adjusting it by one, so callers pass the new
     * total.
     */
    public void setComments(int total_comments) {
        this.comments = total_comments;
    }
}
