/*
 * Translates between an activity's JSON record, its type name and the server endpoint paths used
 * for it. getActivityType and getActivityCourseID read whichever course key is present, and the
 * other helpers switch on that type name to build IDs, endpoints and resources. The four type
 * names recognised are video, podcast, questionnaire and action; unmatched names fall to each
 * method's default branch.
 */
package com.beldedex.flip.utils;

import com.beldedex.flip.R;

import org.json.JSONException;
import org.json.JSONObject;

public class FlipActivityUtilities {

    /**
     * Keys are tested in a fixed order, so a record with both ccid and accid counts as a
     * questionnaire; the result is null when none of the four keys is present.
     */
    public static String getActivityType(JSONObject data) {
        return data.has("vcid") ?
                "video" :
                data.has("pcid") ?
                        "podcast" :
                        data.has("ccid") ?
                                "questionnaire" :
                                data.has("accid") ?
                                        "action" :
                                        null;
    }

    /**
     * Uses the same key order as getActivityType, so the ID matches the type it reports, and
     * returns null in the same case.
     */
    public static String getActivityCourseID(JSONObject data) throws JSONException {
        return data.has("vcid") ?
                data.getString("vcid") :
                data.has("pcid") ?
                        data.getString("pcid") :
                        data.has("ccid") ?
                                data.getString("ccid") :
                                data.has("accid") ?
                                        data.getString("accid") :
                                        null;
    }

    /**
     * Prefers pre_requisitos, then pre_actividades, taking each only when it is a JSON object;
     * otherwise it returns an empty object, never null.
     */
    public static JSONObject getActivityPreActivities(JSONObject data) throws JSONException {
        return (data.has("pre_requisitos") && !data.isNull("pre_requisitos") && data.get("pre_requisitos") instanceof JSONObject)? data.getJSONObject("pre_requisitos") :
                (data.has("pre_actividades") && !data.isNull("pre_actividades") && data.get("pre_actividades") instanceof JSONObject) ? data.getJSONObject("pre_actividades") :
                        new JSONObject();
    }

    public static String getPreActivityTitle(JSONObject data, String acid) throws JSONException {
        // A string value is the title itself, an object supplies its titulo field, and any other
        // value type gives an empty string; an acid absent from data makes get throw
        // JSONException.
        return (data.get(acid) instanceof String) ? data.getString(acid) : (data.get(acid) instanceof JSONObject) ? data.getJSONObject(acid).getString("titulo") : "";
    }

    public static boolean getPreActivityRequiereAprobacion(JSONObject data, String acid) throws JSONException {
        // False unless the entry for acid is an object whose req_aprobacion is true.
        return (data.has(acid) && data.get(acid) instanceof JSONObject) ? data.getJSONObject(acid).optBoolean("req_aprobacion", false) : false;
    }

    /**
     * activityType must not be null, since a switch on a null String throws NullPointerException;
     * this holds for every switch in this class, and getActivityType can return null. Example:
     * ("podcast", "9") gives p_9, and any unknown type gets the a_ prefix.
     */
    public static String getPreActivityID(String activityType, String acid) {
        switch (activityType) {
            case "video":
                return String.format("v_%s", acid);
            case "podcast":
                return String.format("p_%s", acid);
            case "questionnaire":
                return String.format("q_%s", acid);
            default:
                return String.format("a_%s", acid);
        }
    }

    /**
     * Only actions carry acid as a third segment, e.g. ("action", "5", "2") gives actions/5/2; the
     * other types ignore it.
     */
    public static String getActivityUpdateEndpoint(String activityType, String courseID, String acid) {
        switch (activityType) {
            case "video":
                return "videos/" + courseID;
            case "podcast":
                return "podcasts/" + courseID;
            case "questionnaire":
                return "questionnaire/" + courseID;
            default:
                return "actions/" + courseID + "/" + acid;
        }
    }

    /**
     * Defaults the module number to "1", which only the action path uses.
     */
    public static String getActivityDataEndpoint(String activityType, String courseID) {
        return getActivityDataEndpoint(activityType, courseID, "1");
    }

    public static String getActivityDataEndpoint(String activityType, String courseID, String numeroModuloActividad) {
        switch (activityType) {
            case "video":
                return "videos/" + courseID;
            case "podcast":
                return "podcasts/" + courseID;
            case "questionnaire":
                return "questionnaire/" + courseID;
            default:
                return "actions/" + courseID + "/" + numeroModuloActividad;
        }
    }

    public static String getActivityDataName(String activityType) {
        switch (activityType) {
            case "video":
                return "video";
            case "podcast":
                return "podcast";
            case "questionnaire":
                return "questionnaire";
            default:
                return "action";
        }
    }

    /**
     * Inverse of getActivityType; names outside the four known types map to acid.
     */
    public static String getActivityCourseKey(String activityType) {
        switch (activityType) {
            case "video":
                return "vcid";
            case "podcast":
                return "pcid";
            case "questionnaire":
                return "ccid";
            case "action":
                return "accid";
        }
        return "acid";
    }

    /**
     * True only for video and podcast.
     */
    public static boolean activityIsPlayer(String title) {
        switch (title){
            case "video":
            case "podcast":
                return true;
            case "action":
            case "questionnaire":
            default: return false;
        }
    }

    /**
     * Any type other than podcast gets the video text.
     */
    public static int getPlayerBackButtonTextId(String title) {
        switch (title) {
            case "video":
                return R.string.back_to_video;
            case "podcast":
                return R.string.back_to_podcast;
        }
        return R.string.back_to_video;
    }

    /**
     * An unknown type yields the bare suffix _setanswer/ with no type prefix.
     */
    public static String getSendAnswersEndpoint(String title) {
        switch (title) {
            case "video":
                return "videos_setanswer/";
            case "podcast":
                return "podcasts_setanswer/";
            case "questionnaire":
                return "questionnaire_setanswer/";
            case "action":
                return "actions_setanswer/";
            default:
                return "_setanswer/";
        }
    }

    /**
     * Only action and questionnaire append nid; every other type gets a fixed path without it.
     */
    public static String getSendFileEndpoint(String title, String nid) {
        switch (title) {
            case "action":
                return "actions_set_question_file/" + nid;
            case "questionnaire":
                return "questionnaires_set_question_file/" + nid;
            default:
                return "_set_question_file/";
        }
    }

    public static String getSendRatingEndpoint(String title) {
        switch (title) {
            case "video":
                return "video_setrating/";
            case "podcast":
                return "podcast_setrating/";
            case "questionnaire":
                return "questionnaire_setrating/";
            case "action":
                return "action_setrating/";
            default:
                return "_setrating";
        }
    }

    /**
     * retry appears only in the action path, e.g. ("action", "42", 2) gives action/results/42/2;
     * questionnaire results take acid alone.
     */
    public static String getResultsEndpoint(String title, String acid, int retry) {
        switch (title) {
            case "action":
                return "action/results/" + acid + "/" + retry;
            case "questionnaire":
                return "questionnaire/results/" + acid;
            default:
                return "_results";
        }
    }

}
