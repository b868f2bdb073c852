/*
 * Base for activities played as media, such as Item_Podcast. The constructor parses an optional
 * JSON list of time segments. When segments exist, playback length comes from duracion_segmentos,
 * and secondInSegments and closestMilisecond let a player check or snap positions against those
 * segments. Each subclass resolves a playable address in getUrlStream and reports it back to the
 * given activity.
 */
package com.beldedex.flip.items;

import android.util.Log;

import com.beldedex.flip.activities.Activity_BaseActivity;
import com.beldedex.flip.utils.Segment;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class Item_PlayerActivity extends Item_Activity {
    protected String source;
    protected String url;
    protected Integer duracion;
    protected Segment[] segmentos;
    /**
     * getDuracion multiplies this by 1000 when segments exist, so it is held in seconds. duracion
     * is returned as it is.
     */
    protected Integer duracion_segmentos;

    public Item_PlayerActivity(
            String title,
            String source,
            String url,
            String progress,
            Boolean sent,
            Boolean poll,
            Boolean formativa,
            Integer duracion,
            Integer duracion_segmentos,
            String segmentos,
            Boolean has_feedback,
            Boolean has_feedback_alumno,
            Boolean is_local
    ) {
        super(title, progress, sent, poll, formativa, has_feedback, is_local, has_feedback_alumno);

        this.source = source;
        this.url = url;
        this.duracion = duracion;
        this.duracion_segmentos = duracion_segmentos;

        // Runs in the constructor so that segmentos is never null. hasSegments, secondInSegments
        // and the other members read its length without a null check.
        convertToSegments(segmentos);
    }

    public String getSource() {
        return source;
    }

    public String getUrl() {
        return url;
    }

    public Integer getDuracion(int miliseconds) {
        // The argument is not used. The result depends only on whether segments were parsed.
        return (hasSegments()) ? this.duracion_segmentos * 1000 : this.duracion;
    }

    public Boolean secondInSegments(int miliseconds) {
        // Rounds down to whole seconds before asking each segment. For example, 2500 ms checks
        // second 2, and 999 ms checks second 0.
        int second = (int) Math.floor(miliseconds / 1000.0);

        for(int i = 0; i < segmentos.length; ++i) {
            if (segmentos[i].hasSecond(second))
                return true;
        }

        return false;
    }

    public Boolean hasSegments() {
        return segmentos.length > 0;
    }

    /**
     * Expects a JSON array of two-number arrays, for example "[[0,10],[30,45]]", giving two
     * segments with start 0 and end 10, then start 30 and end 45. An empty string leaves no
     * segments. Extra numbers in an entry are ignored.
     */
    protected void convertToSegments(String str) {
        segmentos = new Segment[0];
        if (str.length() > 0) {
            try {
                JSONArray jotas = new JSONArray(str);
                segmentos = new Segment[jotas.length()];
                for (int i = 0; i < jotas.length(); ++i) {
                    JSONArray jdata = jotas.getJSONArray(i);
                    segmentos[i] = new Segment(jdata.getInt(0), jdata.getInt(1));
                }
            } catch (JSONException e) {
                // A malformed entry drops them all, as if none were given.
                segmentos = new Segment[0];
                e.printStackTrace();
                Log.e("FLIP VIDEO", "segmentos: " + str);
            }
        }
    }

    /**
     * Asks every segment for its nearest millisecond; -1 from a segment means it has no candidate.
     * Keeps the candidate closest to the input, and on a tie keeps the earlier segment's. Returns
     * -1 when there are no segments or none offered a value.
     */
    public int closestMilisecond(int miliseconds) {
        int result = -1;
        for(int i = 0; i < this.segmentos.length; ++i) {
            int temp = segmentos[i].closestMilisecond(miliseconds);
            if (temp != -1 && (result == -1 || Math.abs(temp - miliseconds) < Math.abs(result - miliseconds)))
                result = temp;
        }
        return result;
    }

    /**
     * Builds readable text listing the segment count, duracion_segmentos and each start and end,
     * for logging.
     */
    public String SegmentDebug() {
        String debug = "Segmentos: " + this.segmentos.length + "\nduracion: " + this.duracion_segmentos;
        for(int i = 0 ; i < this.segmentos.length; ++i)
            debug+="\n[start:" + segmentos[i].getStart() + ", end: " + segmentos[i].getEnd() + "]";
        return debug+"\n";
    }

    public abstract void getUrlStream(Activity_BaseActivity activity);
}
