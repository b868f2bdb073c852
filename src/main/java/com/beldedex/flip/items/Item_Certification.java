/*
 * Record of one certification. It holds a numeric id, progress, start and end dates as unparsed
 * strings, a status, course names, certification and document links, and two signing flags. Every
 * field is set once in the constructor, and the class exposes only getters.
 */
package com.beldedex.flip.items;

public class Item_Certification {
    /**
     * Named values for status. The constructor stores any int and does not check that it is -1, 0
     * or 1.
     */
    public static final int CERTIFICACION_REPROBADA = -1;
    public static final int CERTIFICACION_PENDIENTE = 0;
    public static final int CERTIFICACION_APROBADA = 1;

    int crid;
    int progress;
    Boolean enabled;
    String title;
    /**
     * Dates are kept exactly as passed in. Nothing here parses or validates them.
     */
    String date_start;
    String date_end;
    int status;
    String[] courses;
    String link_certification;

    Boolean pending_sign;
    Boolean has_signable_docs;
    String link_documentos;

    public Item_Certification(
            int crid,
            int progress,
            Boolean enabled,
            String title,
            String date_start,
            String date_end,
            int status,
            String[] courses,
            String link_certification,
            Boolean pending_sign,
            Boolean has_signable_docs,
            String link_documentos
    ){
        this.crid = crid;
        this.progress = progress;
        this.enabled = enabled;
        this.title = title;
        this.date_start = date_start;
        this.date_end = date_end;
        this.status = status;
        this.courses = courses;
        this.link_certification = link_certification;

        this.pending_sign = pending_sign;
        this.has_signable_docs = has_signable_docs;
        this.link_documentos = link_documentos;
    }

    public int getCrid() { return crid; }

    public int getProgress() { return progress; }

    public Boolean getEnabled() { return enabled; }

    public String getTitle() { return title; }

    public String getDate_start() { return date_start; }

    public String getDate_end() { return date_end; }

    public int getStatus() { return status; }

    /**
     * Returns the stored array itself, so a caller that changes its elements changes this
     * certification's courses too.
     */
    public String[] getCourses() {
        return courses;
    }

    public String getLink_certification() {
        return link_certification;
    }

    public Boolean isPendingSign() { return pending_sign; }

    public Boolean hasSignableDocs() { return has_signable_docs; }

    public String getLinkDocumentos() { return link_documentos; }
}
