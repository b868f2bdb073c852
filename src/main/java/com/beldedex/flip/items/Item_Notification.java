/*
 * Holds one notification exactly as received: three int ids, a date and message as strings, and a
 * read flag, all fixed at construction with no setters.
 */
package com.beldedex.flip.items;

public class Item_Notification {
    private int nid;
    private int ntid;
    private int tid;
    private String date;
    private String message;
    private boolean read;

    /**
     * Named notification kind codes. Nothing in this class compares them to a field, and the
     * constructor accepts any int for every id.
     */
    public static final int NOTIFICACION_ALUMNO_CURSO = 1;
    public static final int NOTIFICACION_CUESTIONARIO = 2;
    public static final int NOTIFICACION_VIDEO = 3;
    public static final int NOTIFICACION_PODCAST = 4;
    public static final int NOTIFICACION_CAMPAIGNS = 5;
    public static final int NOTIFICACION_MENSAJE_FORO = 6;
    public static final int NOTIFICACION_RESPUESTA_FORO = 7;
    public static final int NOTIFICACION_LIKE_FORO = 8;

    public Item_Notification(int nid, int ntid, int tid, String date, String message, boolean read) {
        this.nid = nid;
        this.ntid = ntid;
        this.tid = tid;
        this.date = date;
        this.message = message;
        this.read = read;
    }

    public int getNid() { return this.nid; }
    public int getNtid() { return ntid; }
    public int getTid() { return tid; }
    public String getDate() { return date; }
    public String getMessage() { return message; }
    public boolean isRead() { return read; }

}
