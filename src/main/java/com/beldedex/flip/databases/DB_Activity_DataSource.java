/*
 * Keeps one kind of course activity in a local SQLite table, along with the user answers for those
 * activities in a shared "answers" table, and turns rows into FlipActivity objects or JSON for the
 * app. Subclasses supply the table names and the download folder type, and this class builds on
 * the inherited insert, update, delete and cursor helpers. Activity rows are filtered by the
 * current user's id from FAPI and, for listings, by master = 0. The update_ and sent columns act
 * as flags for data that still has to be synchronised. clear() checks downloaded files against
 * their recorded sizes and removes rows whose files are missing or corrupt.
 */
package com.beldedex.flip.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.beldedex.flip.FlipActivity;
import com.beldedex.flip.api.AppCompatActivity_Ext;
import com.beldedex.flip.api.FAPI;
import com.beldedex.flip.utils.downloads.DownloadsManager;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class DB_Activity_DataSource extends DB_ElementActivity_DataSource {

	/**
	 * Cursor positions of the columns this class adds; each must match the place of its name in
	 * the array appended to allColumns in the constructor, so adding or reordering a column means
	 * shifting these.
	 */
	protected int DATA = 14;
	protected int DATE = 15;
	protected int PERCENT = 16;
	protected int PRE_ACTIVITIES = 17;
	protected int SENT = 18;
	protected int HAS_CERT = 19;
	protected int NUM_RETRIES = 20;
	protected int CURR_RETRY = 21;
	protected int PORC_REQ = 22;
	protected int POLL = 23;
	protected int FORMATIVA = 24;
	protected int HAS_FEEDBACK = 25;
	protected int HAS_OPEN_QUESTIONS = 26;
	protected int EVALUATION = 27;
	protected int HAS_FEEDBACK_ALUMNO = 28;
	protected int OFFLINE_VIEWS = 29;

	/**
	 * Columns read from the answers table; the JSON built from them uses these names as keys.
	 */
	protected String allColumnsAnswers[];

	public DB_Activity_DataSource(String tableName, String tablePlural, String tableId, String courseIdColumn, String tableUrl, Context context) {
		super(tableName, tablePlural, tableId, courseIdColumn, tableUrl, context);
		allColumns = FAPI.concatArrays(allColumns, new String[] { "data", "date", "percent", "pre_activities", "sent", "has_cert", "num_retries", "curr_retry", "porc_req", "poll", "formativa", "has_feedback", "has_open_questions", "evaluation", "has_feedback_alumno", "offline_views" });
		allColumnsAnswers = new String[] { courseIdColumn, "pgid", "data", "sent", "uid", "date" };
	}

	/**
	 * Inserts a full activity row, then reads it back by its new row id so the caller gets the
	 * object as stored. offline_views always starts at 0, and a null order_ is stored as NULL.
	 * realSource, source, url, duration, duracion_segmentos and data_segmentos are accepted but
	 * never stored.
	 */
	public FlipActivity create(int course_id, String cid, String data, String date, int downloading, String filename, String image,
			String title, String post_title, String description, String percent, String pre_activities, String realSource, int sent, String source,
			int update_, String url, String tags, String duration, int has_cert, int num_retries, int curr_retry, int porc_req, int master,
			String uid, int poll, int formativa, Integer order_, int duracion_segmentos, String data_segmentos, int has_feedback,
			int has_open_questions, int evaluation, int has_feedback_alumno) {
		ContentValues values = new ContentValues();
		values.put(table_course_id, course_id);
		values.put("cid", cid);
		values.put("data", data);
		values.put("date", date);
		values.put("downloading", downloading);
		values.put("filename", filename);
		values.put("image", image);
		values.put("post_name", post_title);
		values.put("name", title);
		values.put("description", description);
		values.put("percent", percent);
		values.put("pre_activities", pre_activities);
		values.put("sent", sent);
		values.put("update_", update_);
		values.put("tags", tags);
		values.put("has_cert", has_cert);
		values.put("num_retries", num_retries);
		values.put("curr_retry", curr_retry);
		values.put("porc_req", porc_req);
		values.put("evaluation", evaluation);
		values.put("has_feedback_alumno", has_feedback_alumno);
		values.put("offline_views", 0);
		values.put("master", master);
		values.put("uid", uid);
		values.put("poll", poll);
		values.put("formativa", formativa);
		values.put("has_feedback", has_feedback);
		values.put("has_open_questions", has_open_questions);
		if (order_ == null) {
			values.putNull("order_");
		} else
			values.put("order_", order_);
		long insertId = database.insert(table, null, values);
		Cursor cursor = database.query(table, allColumns, table_id + " = " + insertId, null, null, null, null);
		cursor.moveToFirst();
		FlipActivity activity = cursorToActivity(cursor);
		cursor.close();
		return activity;
	}

	@Override
	protected void createCopy(Integer aid, JSONObject jsonActivity) {
		try {
			// The copy resets percent to "0" and master to 0, and assigns the row to the current
			// user. A missing key (a NULL column) is copied as NULL, or 0 for the integer columns.
			create(aid, jsonActivity.optString("cid", null), jsonActivity.optString("data", null), jsonActivity.optString("date", null), jsonActivity.optInt("downloading"), jsonActivity.optString("filename", null), jsonActivity.optString("image", null), jsonActivity.optString("name", null), jsonActivity.optString("post_name", null), jsonActivity.optString("description", null), "0", jsonActivity.optString("pre_activities", null), "", jsonActivity.optInt("sent"), "", jsonActivity.optInt("update_"), "", jsonActivity.optString("tags", null), "", jsonActivity.optInt("has_cert"), jsonActivity.optInt("num_retries"), jsonActivity.optInt("curr_retry"), jsonActivity.optInt("porc_req"), 0, FAPI.getUID(), jsonActivity.optInt("poll"), jsonActivity.optInt("formativa"), jsonActivity.has("order_") ? jsonActivity.getInt("order_") : null, 0, "", jsonActivity.optInt("has_feedback"), jsonActivity.optInt("has_open_questions"), jsonActivity.optInt("evaluation"), jsonActivity.optInt("has_feedback_alumno"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns false without touching the table when uid is null. With a null pgid, every answer of
	 * that activity for the user is updated, not a single page; the result is true when at least
	 * one row changed.
	 */
	public boolean updateAnswer(String aid, String pgid, String uid, ContentValues values) {
		if (uid == null) return false;
		if (pgid != null) return database.update("answers", values, table_course_id + " = ? AND pgid = ? AND uid = ?", new String[] { aid, pgid, uid }) > 0;
		return database.update("answers", values, table_course_id + " = ? AND uid = ?", new String[] { aid, uid }) > 0;
	}

	@Override
	public void delete(String aid) {
		deleteAnswers(aid);
		super.delete(aid);
	}

	public void deleteAnswers(String aid) {
		database.delete("answers", table_course_id + " = ?", new String[] { aid });
	}

	/**
	 * Walks every row and looks for its file at filesDir/<download directory for
	 * getActivityType()>/<filename>. If the file exists and its length equals the "size" in the
	 * stored file record, the row's downloading flag is cleared unless DownloadsManager still
	 * lists the file. On a size mismatch, the file, its record, the row and its answers are
	 * removed. A missing file removes the row and its answers, and a record without "size" leaves
	 * everything unchanged.
	 */
	public void clear() {
		Cursor cursor = database.query(table, allColumns, null, null, null, null, null);
		String path = FAPI.getDownloadDirectory(getActivityType());
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			String name = cursor.getString(FILENAME);
			String ida = String.valueOf(cursor.getInt(COURSE_ID));
			String pathFile = String.format("%s/%s/%s", AppCompatActivity_Ext.currentActivity.getFilesDir().getPath(), path, name);
			File f = new File(pathFile);
			if (f.exists()) {
				JSONObject json = getFile(name);
				if (json.has("size")) try {
					long correctsize = json.getLong("size");
					if (f.length() == correctsize) {
						if (!DownloadsManager.Contains(name)) {
							ContentValues values = new ContentValues();
							values.put("downloading", 0);
							update(ida, values);
						}
					} else {
						Log.i("FLIPDEBUG", "Archivo corrupto eliminado");
						f.delete();
						deleteFile(name);
						delete(ida);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			} else {
				Log.i("FLIPDEBUG", "Archivo no existe: " + pathFile);
				delete(ida);
			}
			cursor.moveToNext();
		}
		cursor.close();
	}

	/**
	 * Removes the answers of every activity, not only those of this table.
	 */
	public void deleteAnswers() {
		database.delete("answers", null, null);
	}

	/**
	 * The parameter is compared with the cid column, so it selects a course. Null returns the
	 * current user's non-master activities from all courses, sorted by order_. For example, aid
	 * "7" gives the clause "master = 0 AND uid = ? AND cid = ?" with the arguments {uid, "7"}.
	 */
	public JSONArray getAllFromCourse(String aid) {
		JSONArray activities = new JSONArray();
		String whereClause = "master = 0 AND uid = ?" + (aid != null ? " AND cid = ?" : "");
		String[] whereArgs = (aid != null ? new String[] { FAPI.getUID(), aid } : new String[] { FAPI.getUID() });
		Cursor cursor = database.query(table, allColumns, whereClause, whereArgs, null, null, "order_");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			FlipActivity act = cursorToActivity(cursor);
			try {
				JSONObject actjson = jsonObjectFromActivity(act);
				activities.put(actjson);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			cursor.moveToNext();
		}
		cursor.close();
		return activities;
	}

	/**
	 * Builds the JSON shape used by the app, with partly Spanish keys. Most flags become the
	 * strings "1" or "0", but has_open_questions and evaluation are put as returned. The URL is
	 * stored under the key named by table_url.
	 */
	protected JSONObject jsonObjectFromActivity(FlipActivity act) throws JSONException {
		JSONObject actjson = new JSONObject();
		actjson.put("thumbnail", act.getImage());
		actjson.put("titulo", act.getTitle());
		actjson.put("post_titulo", act.getPostTitle());
		actjson.put("descripcion", act.getDescription());
		actjson.put(table_url, act.getUrlVideo());
		actjson.put("filename", act.getFilename());
		actjson.put("source", act.getSource());
		actjson.put(table_course_id, act.getAid());
		actjson.put("fecha_fin", act.getDate());
		actjson.put("progress", act.getPercent());
		actjson.put("sent", (act.getSent() ? "1" : "0"));
		actjson.put("pre_actividades", act.getPreActivities());
		actjson.put("tags", act.getTags());
		actjson.put("duracion", act.getDuration());
		actjson.put("downloading", act.getDownloading());
		actjson.put("has_cert", act.getHasCert());
		actjson.put("num_retries", act.getNumRetries());
		actjson.put("curr_retry", act.getRealCurrRetry());
		actjson.put("porc_req", act.getPorcReq());
		actjson.put("encuesta", (act.getPoll() ? "1" : "0"));
		actjson.put("formativa", (act.getFormativa() ? "1" : "0"));
		actjson.put("duracion_segmentos", act.getDuracionSegmentos());
		actjson.put("data_segmentos", act.getDataSegmentos());
		actjson.put("has_feedback", (act.hasFeedBack() ? "1" : "0"));
		actjson.put("has_open_questions", (act.hasOpenQuestions()));
		actjson.put("evaluation", (act.getEvaluation()));
		actjson.put("has_feedback_alumno", (act.hasFeedBackAlumno() ? "1" : "0"));
		actjson.put("order", (act.getOrder()));

		return actjson;
	}

	@Override
	protected FlipActivity cursorToActivity(Cursor cursor) {
		String aid = cursor.getString(COURSE_ID);
		String title = cursor.getString(NAME);
		String post_title = cursor.getString(POST_NAME);
		String description = cursor.getString(DESCRIPTION);
		String url_video = table;
		String percent = cursor.getString(PERCENT);
		String date = cursor.getString(DATE);
		String image = cursor.getString(IMAGE);
		Boolean sent = (cursor.getInt(SENT) == 0) ? false : true;
		String tags = cursor.getString(TAGS);
		int hasCert = cursor.getInt(HAS_CERT);
		int numRetries = cursor.getInt(NUM_RETRIES);
		int currRetry = cursor.getInt(CURR_RETRY);
		int porcReq = cursor.getInt(PORC_REQ);
		int evaluation = cursor.getInt(EVALUATION);
		JSONObject pre_activities;
		try {
			pre_activities = new JSONObject(cursor.getString(PRE_ACTIVITIES));
		} catch (JSONException e) {
			e.printStackTrace();
			pre_activities = new JSONObject();
		}
		Boolean downloading = cursor.getInt(DOWNLOADING) == 0 ? false : true;
		String filename = cursor.getString(FILENAME);
		Boolean encuesta = cursor.getInt(POLL) == 1;
		Boolean formativa = cursor.getInt(FORMATIVA) == 1;
		Boolean feedback = cursor.getInt(HAS_FEEDBACK) == 1;
		Boolean open_questions = cursor.getInt(HAS_OPEN_QUESTIONS) == 1;
		Boolean feedback_alumno = cursor.getInt(HAS_FEEDBACK_ALUMNO) == 1;
		String cid = cursor.getString(CID);
		Integer order = cursor.getInt(ORDER);
		return new FlipActivity(aid, title, post_title, description, url_video, percent, date, image, "", "", sent, pre_activities, downloading, tags, "", hasCert, numRetries, currRetry, porcReq, evaluation, feedback_alumno, encuesta, formativa, 0, "", feedback, open_questions, filename, cid, order);
	}

	/**
	 * Returns the id from SQLiteDatabase.insert, which is -1 when the insert fails.
	 */
	public long setAnswer(String aid, String pgid, String data, String uid, String date, Integer sent) {
		ContentValues values = new ContentValues();
		values.put(table_course_id, aid);
		values.put("pgid", pgid);
		values.put("data", data);
		values.put("uid", uid);
		values.put("date", date);
		values.put("sent", sent);
		return database.insert("answers", null, values);
	}

	/**
	 * New answers default to sent = 0, so answersNeedToBeUpdated picks them up.
	 */
	public long setAnswer(String aid, String pgid, String data, String uid, String date) {
		return setAnswer(aid, pgid, data, uid, date, 0);
	}

	public JSONArray answersNeedToBeUpdated() {
		return answersNeedToBeUpdated(null);
	}

	/**
	 * The whole array is serialised into the activity row's data column, not into the answers
	 * table.
	 */
	public boolean saveUserAnswers(String aid, JSONArray data) {
		ContentValues values = new ContentValues();
		values.put("data", data.toString());
		return update(aid, values);
	}

	/**
	 * Setting update_ to 1 marks the activity as changed locally.
	 */
	public boolean updatePreActivities(String aid, JSONObject pre_activities) {
		ContentValues values = new ContentValues();
		values.put("pre_activities", pre_activities.toString());
		values.put("update_", 1);
		return update(aid, values);
	}

	public boolean changeUpdateStatus(String aid, int update) {
		ContentValues values = new ContentValues();
		values.put("update_", update);
		return update(aid, values);
	}

	public boolean changePercent(String aid, String percent) {
		ContentValues values = new ContentValues();
		values.put("percent", percent);
		return update(aid, values);
	}

	public boolean changeSent(String aid, int sent) {
		ContentValues values = new ContentValues();
		values.put("sent", sent);
		return update(aid, values);
	}

	/**
	 * Overwrites only the descriptive and progress fields. The cid, filename, downloading, master,
	 * uid, data, offline_views and update_ columns keep their values, and a null order is written
	 * as NULL.
	 */
	public boolean updateActivity(String aid, String date, String image, String title, String post_name, String description, String percent, String pre_activities, int sent, String tags, int has_cert, int num_retries, int curr_retry, int porc_req, int poll, int formativa, Integer order, int hasFeedback, int hasOpenQuestions, int evaluation, int hasFeedbackAlumno) {
		ContentValues values = new ContentValues();
		values.put("name", title);
		values.put("post_name", post_name);
		values.put("description", description);
		values.put("percent", percent);
		values.put("sent", sent);
		values.put("date", date);
		values.put("image", image);
		values.put("pre_activities", pre_activities);
		values.put("tags", tags);
		values.put("has_cert", has_cert);
		values.put("num_retries", num_retries);
		values.put("curr_retry", curr_retry);
		values.put("porc_req", porc_req);
		values.put("poll", poll);
		values.put("formativa", formativa);
		values.put("has_feedback", hasFeedback);
		values.put("has_open_questions", hasOpenQuestions);
		values.put("evaluation", evaluation);
		values.put("has_feedback_alumno", hasFeedbackAlumno);
		values.put("order_", order);
		return update(aid, values);
	}

	/**
	 * Null or empty ida selects every unsent answer whose activity id is not NULL; otherwise only
	 * those of that activity. Each row becomes a JSON object keyed by column name, and NULL
	 * columns are left out. For example, a row with sent 0, pgid "p1" and a NULL date gives an
	 * object with no "date" key.
	 */
	public JSONArray answersNeedToBeUpdated(String ida) {
		JSONArray activities = new JSONArray();
		String whereClause;
		String[] whereArgs = null;
		if (ida == null || ida.isEmpty()) {
			whereClause = String.format("sent = 0 AND %s IS NOT NULL", table_course_id);
		} else {
			whereClause = String.format("sent = 0 AND %s = ?", table_course_id);
			whereArgs = new String[] { ida };
		}
		Cursor cursor = database.query("answers", allColumnsAnswers, whereClause, whereArgs, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			JSONObject object = new JSONObject();
			try {
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					switch (cursor.getType(i)) {
						case Cursor.FIELD_TYPE_NULL :
							break;
						case Cursor.FIELD_TYPE_INTEGER :
							object.put(cursor.getColumnName(i), cursor.getInt(i));
							break;
						case Cursor.FIELD_TYPE_FLOAT :
							object.put(cursor.getColumnName(i), cursor.getFloat(i));
							break;
						case Cursor.FIELD_TYPE_STRING :
							object.put(cursor.getColumnName(i), cursor.getString(i));
							break;
						case Cursor.FIELD_TYPE_BLOB :
							object.put(cursor.getColumnName(i), cursor.getBlob(i));
							break;
					}
				}
				activities.put(object);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			cursor.moveToNext();
		}
		cursor.close();
		return activities;
	}

	/**
	 * Same row-to-JSON conversion as answersNeedToBeUpdated, but it returns sent and unsent
	 * answers of one activity for the given user.
	 */
	public JSONArray activityAnswersFromUser(String aid, String uid) {
		JSONArray activities = new JSONArray();
		String whereClause = String.format("%s = ? AND uid = ?", table_course_id);
		Cursor cursor = database.query("answers", allColumnsAnswers, whereClause, new String[] { aid, uid }, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			JSONObject object = new JSONObject();
			try {
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					switch (cursor.getType(i)) {
						case Cursor.FIELD_TYPE_NULL :
							break;
						case Cursor.FIELD_TYPE_INTEGER :
							object.put(cursor.getColumnName(i), cursor.getInt(i));
							break;
						case Cursor.FIELD_TYPE_FLOAT :
							object.put(cursor.getColumnName(i), cursor.getFloat(i));
							break;
						case Cursor.FIELD_TYPE_STRING :
							object.put(cursor.getColumnName(i), cursor.getString(i));
							break;
						case Cursor.FIELD_TYPE_BLOB :
							object.put(cursor.getColumnName(i), cursor.getBlob(i));
							break;
					}
				}
				activities.put(object);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			cursor.moveToNext();
		}
		cursor.close();
		return activities;
	}

	/**
	 * Returns 0 when the user has no row for the activity. If there are several rows, the value of
	 * the last one read wins.
	 */
	public int getOfflineViews(String aid) {
		Cursor cursor = database.query(table, new String[] { "offline_views" }, String.format("%s = ? AND uid = ?", table_course_id), new String[] { aid, FAPI.getUID() }, null, null, null);
		int views = 0;
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			views = cursor.getInt(0);
			cursor.moveToNext();
		}
		cursor.close();
		return views;
	}

	public boolean addOfflineView(String aid) {
		// The count is read and then written in two separate steps, both on the current user's
		// row only.
		int offline_views = getOfflineViews(aid) + 1;
		ContentValues values = new ContentValues();
		values.put("offline_views", offline_views);
		values.put("update_", 1);
		return update(aid, values);
	}

	/**
	 * Resets the count and also clears update_, so this is meant to run once the views have been
	 * reported.
	 */
	public boolean clearOfflineViews(String aid) {
		ContentValues values = new ContentValues();
		values.put("offline_views", 0);
		values.put("update_", 0);
		return update(aid, values);
	}

	/**
	 * Names the download directory type passed to FAPI.getDownloadDirectory in clear().
	 */
	public abstract String getActivityType();
}
