/*
 * Stores and reads player-based activities in a SQLite table whose columns are the inherited ones
 * plus source, url, duration, playback position and segment data. create inserts a row and reads
 * it back through cursorToActivity by its generated id, so the FlipActivity it returns holds the
 * stored values. createCopy turns a master row, given as JSON, into a copy for the current user by
 * calling create. updateTimeDuration and updatePlayerActivity build partial ContentValues and pass
 * them to the inherited update, keyed by course id.
 */
package com.beldedex.flip.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.beldedex.flip.FlipActivity;
import com.beldedex.flip.api.FAPI;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clase/interfaz  para manejar las conexiones de la base de datos de
 * actividades con reproductor.
 */
public abstract class DB_PlayerActivity_DataSource extends DB_Activity_DataSource {

	/**
	 * Cursor positions used by cursorToActivity. Queries project allColumns in order, so each
	 * constant must equal the position of its name in allColumns. For example, REAL_SOURCE is 30
	 * and "realSource" is the first appended name, so the inherited columns must fill positions 0
	 * to 29.
	 */
	protected int REAL_SOURCE = 30, SOURCE = 31, URL = 32, DURATION = 33, CURRENT_TIME = 34, 
	DURACION_SEGMENTOS = 35, DATA_SEGMENTOS = 36;
	
	public DB_PlayerActivity_DataSource(String table_m, String table_plural, String table_id,
			String course_id, String table_url, Context context) {
		super(table_m, table_plural, table_id, course_id, table_url, context);

		// The seven player column names are appended after the inherited ones. Their order here
		// must match REAL_SOURCE through DATA_SEGMENTOS.
		this.allColumns = FAPI.concatArrays(
			this.allColumns,
    		new String[]{"realSource", "source", "url", "duration", "current_time_",
    		"duracion_segmentos", "data_segmentos"});
	}
	
	/**
	 * Metodo que crea un registro en la tabla con los datos.
	 * @return <b>FlipActivity</b> referente al nuevo registro.
	 */
	@Override
	public FlipActivity create(int course_id, String cid, String data, String date, int downloading, String filename, String image, String name,
			String post_name, String description, String percent, String pre_activities, String realSource, int sent, String source,
			int update, String url, String tags, String duration, int has_cert, 
			int num_retries, int curr_retry, int porc_req, int master, String uid,
			int poll, int formativa, Integer order, int duracion_segmentos, String data_segmentos, int hasFeedback, int hasOpenQuestions,
			int evaluation, int hasFeedbackAlumno) {
		
		ContentValues values = new ContentValues();
	    values.put(table_course_id, course_id);
	    values.put("cid", cid);
	    values.put("data", data);
	    values.put("date", date);
	    values.put("downloading", downloading);
	    values.put("filename", filename);
	    values.put("image", image);
	    values.put("name", name);
	    values.put("post_name", post_name);
	    values.put("description", description);
	    values.put("percent", percent);
	    values.put("pre_activities", pre_activities);
	    values.put("realSource", realSource);
	    values.put("sent", sent);
	    values.put("source", source);
	    values.put("update_", update);
	    values.put("url", url);
	    values.put("duration", duration);
	    // Each new row starts with current_time_ "0" and offline_views 0, whatever the arguments
	    // are. After that, playback position changes only through updateTimeDuration.
	    values.put("current_time_", "0");
	    values.put("tags", tags);
	    values.put("has_cert", has_cert);
	    values.put("num_retries", num_retries);
	    values.put("curr_retry", curr_retry);
	    values.put("porc_req", porc_req);
	    values.put("duracion_segmentos", duracion_segmentos);
	    values.put("data_segmentos", data_segmentos);
	    values.put("evaluation", evaluation);
	    values.put("has_feedback_alumno", hasFeedbackAlumno);
	    values.put("offline_views", 0);
	    values.put("master", master);
	    values.put("uid", uid);
	    values.put("poll", poll);
	    values.put("formativa", formativa);
	    values.put("has_feedback", hasFeedback);
	    values.put("has_open_questions", hasOpenQuestions);
	    // A null order is written as SQL NULL instead of being dropped from the values, so the
	    // column is set explicitly either way.
	    if(order == null)
	    	values.putNull("order_");
	    else
	    	values.put("order_", order);
	    
	    // The new row is read back by its generated id. table_id is the id column name given to
	    // the constructor, for example "pid" for podcasts.
	    long insertId = database.insert(table, null, values);
	    Cursor cursor = database.query(table,
	        allColumns, table_id + " = " + insertId, null,
	        null, null, null);
	    // The cursor must sit on the inserted row before cursorToActivity reads columns by
	    // position.
	    cursor.moveToFirst();
	    FlipActivity newA = cursorToActivity(cursor);
	    cursor.close();
	    return newA;
	}

	/**
	 * The copy resets percent to "0", sets master to 0 and uses the current uid. A key missing
	 * from master_activity (a NULL column) is copied as NULL, or 0 for the integer columns.
	 */
	@Override
	protected void createCopy(Integer index, JSONObject master_activity) {
        try {
			// optInt gives 0 for absent keys and optString gives null, so a NULL master column
			// becomes 0 or null in the copy. order_ is checked with has() so that a missing value
			// stays null instead of becoming 0. The index becomes the copy's course id.
			create(index, master_activity.optString("cid", null), master_activity.optString("data", null), master_activity.optString("date", null), 
					master_activity.optInt("downloading"), master_activity.optString("filename", null), master_activity.optString("image", null), 
					master_activity.optString("name", null), master_activity.optString("post_name", null), master_activity.optString("description", null),  
					"0", master_activity.optString("pre_activities", null), master_activity.optString("realSource", null), 
					master_activity.optInt("sent"), master_activity.optString("source", null), master_activity.optInt("update_"), 
					master_activity.optString("url", null), master_activity.optString("tags", null), master_activity.optString("duration", null), 
					master_activity.optInt("has_cert"), master_activity.optInt("num_retries"), master_activity.optInt("curr_retry"), 
					master_activity.optInt("porc_req"), 0, FAPI.getUID(), master_activity.optInt("poll"), master_activity.optInt("formativa"),
		    		master_activity.has("order_") ? master_activity.getInt("order_") : null, master_activity.optInt("duracion_segmentos"), master_activity.optString("data_segmentos", null),
		    		master_activity.optInt("has_feedback"), master_activity.optInt("has_open_questions"), master_activity.optInt("evaluation"),
		    		master_activity.optInt("has_feedback_alumno"));
		} catch (JSONException e1) {
			// If getInt on order_ fails, no copy is inserted and the error is only printed.
			e1.printStackTrace();
		}
    }

	/**
	 * Maps the current cursor row to a FlipActivity by the positional constants. The cursor must
	 * already be on a row from a query that used allColumns.
	 */
	@Override
    protected FlipActivity cursorToActivity(Cursor cursor) {
        String course_id = cursor.getString(COURSE_ID);
        String name = cursor.getString(NAME);
        String post_name = cursor.getString(POST_NAME);
        String description = cursor.getString(DESCRIPTION);
        String percent = cursor.getString(PERCENT);	//informacion de progreso (%) 
        String date = cursor.getString(DATE);
        String image = cursor.getString(IMAGE);
        String url = cursor.getString(URL);
        String source = cursor.getString(SOURCE);
        // sent and downloading count any nonzero value as true. The flags read later, such as poll
        // and formativa, count only exactly 1, so 2 gives true for sent but false for poll.
        Boolean sent = (cursor.getInt(SENT) != 0) ? true:false;
        String tags_s = cursor.getString(TAGS);
        String duration = cursor.getString(DURATION);
        int has_cert = cursor.getInt(HAS_CERT);
        int num_retries = cursor.getInt(NUM_RETRIES);
        int curr_retry = cursor.getInt(CURR_RETRY);
        int porc_req = cursor.getInt(PORC_REQ);
        int evaluation = cursor.getInt(EVALUATION);
        int duracion_segmentos = cursor.getInt(DURACION_SEGMENTOS);
        String data_segmentos = cursor.getString(DATA_SEGMENTOS);
        JSONObject pre_activities;
        try {
			// pre_activities is stored as JSON text. Text that does not parse becomes an empty
			// JSONObject, so one bad value does not stop the whole row from loading.
			pre_activities = new JSONObject(cursor.getString(PRE_ACTIVITIES));
		} catch (JSONException e) {
			e.printStackTrace();
			pre_activities = new JSONObject();
		}
        Boolean downloading = cursor.getInt(DOWNLOADING) != 0 ? true:false;
        String filename = cursor.getString(FILENAME);
        Boolean poll = cursor.getInt(POLL) == 1; 
        Boolean formativa = cursor.getInt(FORMATIVA) == 1;
        Boolean hasFeedback = cursor.getInt(HAS_FEEDBACK) == 1;
        Boolean hasOpenQuestions = cursor.getInt(HAS_OPEN_QUESTIONS) == 1; 
        Boolean hasFeedbackAlumno = cursor.getInt(HAS_FEEDBACK_ALUMNO) == 1;
        String cid = cursor.getString(CID);
        Integer order = cursor.getInt(ORDER);
        // The table name is passed to FlipActivity, for example "podcast" for the podcast table.
        return new FlipActivity(course_id, name, post_name, description, table, percent, date, image, url, source, sent,
        		pre_activities, downloading, tags_s, duration, has_cert, num_retries, curr_retry, porc_req, evaluation, 
        		hasFeedbackAlumno, poll, formativa, duracion_segmentos, data_segmentos, hasFeedback, hasOpenQuestions, filename,
        		cid, order);
    }
	
	/**
	 * Metodo que actualiza el tiempo de actividad a traves de informacion de consulta (course_id) y su actualizacion 
	 * (duration y currentTime)
	 * @param course_id id correspondiente de elemento en tabla
	 * @param duration duracion de tiempo de video.
	 * @param currentTime tiempo actual (progreso de presentacion) de video.
	 * @return <b>true</b> Actualizacion realizada con exito. 
	 */
	public boolean updateTimeDuration (String course_id, String duration, String currentTime) {
		// Writes only duration and current_time_ for the course's row. All other columns keep
		// their values.
		ContentValues values = new ContentValues();
        values.put("duration", duration);
        values.put("current_time_", currentTime);
        return update(course_id, values);
	}
	
	/**
	 * Replaces the media fields (duration, segment count and data, source and url) of the course's
	 * row. current_time_, percent and the flags stay as they were, so the saved playback position
	 * survives a refresh of these fields.
	 */
	public boolean updatePlayerActivity(String course_id, String duration, int duracion_segmentos, String data_segmentos, String source, String url) {
		ContentValues values = new ContentValues();
        values.put("duration", duration);
        values.put("duracion_segmentos", duracion_segmentos);
        values.put("data_segmentos", data_segmentos);
        values.put("source", source);
        values.put("url", url);
        return update(course_id, values);
	}

}
