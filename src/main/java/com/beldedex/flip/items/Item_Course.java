/*
 * Course entry in the course list. It stores the course's fields and its list of ActivityElement,
 * and derives deadline availability and download status from them. A new course starts Outdated
 * with an empty list. setActualizandoActividades moves it to Updating, setActividades to Updated,
 * and setFalloActualizacionActividades back to Outdated. The download queries look only at
 * activities whose isDownloable is true, and they check DownloadsManager by filename to tell files
 * still in progress from finished ones.
 */
package com.beldedex.flip.items;

import com.beldedex.flip.ActivityElement;
import com.beldedex.flip.utils.downloads.DownloadsManager;

import java.util.ArrayList;

public class Item_Course extends Item_Course_Element {
    private String cid, teachers, progress, instancia_sence, plazo, imagen;
    private int total_activities, progress_activities, has_cert, ruta_formativa, unread_posts, plazo_limite;
    /**
     * Initialised to false, but both constructors overwrite it with the argument, which may be
     * null and then throws wherever a caller unboxes hasCertReprobada.
     */
    private Boolean cert_reprobada = false;

    private ArrayList<ActivityElement> actividades = new ArrayList<>();
    private CourseState state = CourseState.Outdated;

    public static enum CourseState {
        Outdated, Updating, Updated
    }

    public Item_Course(String cid,
                       String name,
                       String teachers,
                       String progress,
                       int total_activities,
                       int progress_activities,
                       int has_cert,
                       String instancia_sence,
                       int ruta_formativa,
                       int plazo_limite,
                       String plazo,
                       int unread_posts,
                       String imagen,
                       Boolean cert_reprobada){
        this.cid = cid;
        this.name = name;
        this.teachers = teachers;
        this.progress = progress;
        this.total_activities = total_activities;
        this.progress_activities = progress_activities;
        this.has_cert = has_cert;
        this.instancia_sence = instancia_sence;
        this.ruta_formativa = ruta_formativa;
        this.unread_posts = unread_posts;
        // Marks this list entry as a course for code that branches on getTipo.
        this.tipo = Item_Course_Element.ITEM_COURSE;
        this.plazo_limite = plazo_limite;
        this.plazo = plazo;
        this.imagen = imagen;
        this.cert_reprobada = cert_reprobada;
    }


    /**
     * Same as the full constructor but with unread_posts set to 0, so hasUnreadPosts is false for
     * courses built this way.
     */
    public Item_Course(String cid,
                       String name,
                       String teachers,
                       String progress,
                       int total_activities,
                       int progress_activities,
                       int has_cert,
                       String instancia_sence,
                       int ruta_formativa,
                       int plazo_limite,
                       String plazo,
                       String imagen,
                       Boolean cert_reprobada){

        this(cid, name, teachers, progress, total_activities, progress_activities, has_cert, instancia_sence, ruta_formativa, plazo_limite, plazo, 0, imagen, cert_reprobada);
    }

    public String getCid() { return cid; }

    /**
     * Needs teachers to be non-null. An empty string means no teachers.
     */
    public boolean hasTeachers() { return !teachers.isEmpty(); }

    public String getTeachers() { return teachers; }

    public String getProgress() { return progress; }

    public int getHasCert() { return has_cert; }

    public boolean hasCert() { return has_cert == 1; }

    public void setProgress(String progress){ this.progress = progress; }

    public int getProgressActivities() { return progress_activities; }

    public int getTotalactivities(){ return total_activities; }

    public void setProgressActivities(int progress) {
        this.progress_activities = progress;
    }

    public void setTotalActivities(int total) {
        this.total_activities = total;
    }

    public int getUnreadPosts()  { return unread_posts; }

    /**
     * Treats a list without a comma as one teacher. For example, "Ana" is singular and "Ana, Luis"
     * is not, and an empty string also counts as singular.
     */
    public Boolean teachersIsSingular() { return !teachers.contains(","); }

    public Boolean hasUnreadPosts() { return unread_posts > 0; }

    public Boolean unreadPostsIsSingular() { return unread_posts == 1; }

    public String getInstanciaSence() { return instancia_sence; }

    /**
     * Needs instancia_sence to be non-null. An empty string means none.
     */
    public Boolean hasInstanciaSence() { return instancia_sence.length() > 0; }

    public int getRutaFormativa() { return ruta_formativa; }

    public int getPlazoLimite() { return plazo_limite; }

    public String getPlazo() { return plazo; }

    /**
     * timestamp is in Unix seconds, compared with the current time in milliseconds divided by
     * 1000. Zero or a negative value means no deadline and always passes. Otherwise it passes only
     * while the deadline is still in the future; a deadline equal to the current second already
     * fails.
     */
    public static boolean fechaEnPlazo(int timestamp) {
        return timestamp <= 0 || timestamp > System.currentTimeMillis() / 1000;
    }

    public boolean enPlazo() {
        return fechaEnPlazo(getPlazoLimite());
    }

    public boolean disponible() {
        // A course stays available after its deadline only when progress is exactly the string
        // "100". "100.0" or "99" do not count. progress must be non-null.
        return enPlazo() || progress.equals("100");
    }

    public String getImagen() { return imagen; }

    public Boolean hasCertReprobada() { return cert_reprobada; }

    public ArrayList<ActivityElement> getActividades() { return actividades; }

    /**
     * Marks the course Updated whenever a list is supplied, including an empty one. The list is
     * stored as given, not copied.
     */
    public void setActividades(ArrayList<ActivityElement> actividades) {
        this.state = CourseState.Updated;
        this.actividades = actividades;
    }

    /**
     * True as soon as any downloadable activity reports a download running. Non-downloadable
     * activities are ignored.
     */
    public boolean getDownloading() {
        for(ActivityElement activity : actividades) {
            if (activity.isDownloable() && activity.getDownloading())
                return true;
        }
        return false;
    }

    /**
     * True only if every downloadable activity is local, so an empty list or one with nothing
     * downloadable also returns true. Pair it with hasDownloablesActivities to tell "all
     * downloaded" from "nothing to download".
     */
    public boolean isLocal() {
        for(ActivityElement activity : actividades) {
            if (activity.isDownloable() && !activity.isLocal())
                return false;
        }
        return true;
    }

    public boolean hasDownloablesActivities() {
        for(ActivityElement activity : actividades) {
            if (activity.isDownloable())
                return true;
        }

        return false;
    }

    /**
     * An activity counts as active while its filename is still registered with DownloadsManager,
     * whatever its local flag says.
     */
    public boolean containsActiveDownloads() {
        for(ActivityElement activity : actividades) {
            if (activity.isDownloable() && DownloadsManager.Contains(activity.getFilename()))
                return true;
        }
        return false;
    }

    /**
     * Percentage of downloadable activities that are local and no longer registered with
     * DownloadsManager. For example, with 4 downloadable activities, 3 local, and one of those
     * still registered, the result is 2/4 → 50. The cast truncates, so 2/3 gives 66.
     */
    public int getDownloadProgress() {
        float total = 0;
        float currentDownloaded = 0;
        for(ActivityElement activity : actividades) {
            if (activity.isDownloable()){
                ++total;
                if (activity.isLocal() && !DownloadsManager.Contains(activity.getFilename()))
                    ++currentDownloaded;
            }
        }

        // Without this guard, 0/0 in float would give NaN, and casting NaN to int yields 0 anyway.
        // The explicit branch makes the empty case clear.
        if (total == 0)
            return 0;
        else
            return (int)((currentDownloaded/total)*100);
    }

    public CourseState getState() { return state; }
    public void setActualizandoActividades() { state = CourseState.Updating; }
    public void setFalloActualizacionActividades() { state = CourseState.Outdated; }
}
