/*
 * Stores the user's courses in the local "courses" table and returns them as Item_Course objects
 * or as a JSON array for the app. open() must run before any other method, because the database
 * handle is only assigned there. Rows are keyed by cid. The two date columns are stored as epoch
 * milliseconds and sorted on, but they are not returned.
 */
package com.beldedex.flip.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.beldedex.flip.items.Item_Course;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DB_Courses_DataSource {
	private SQLiteDatabase database;
	private MySQLiteHelper dbHelper;
	/**
	 * The order here fixes the cursor positions given by the constants below; the two must change
	 * together.
	 */
	private final String[] allColumns = { "cid", "name", "teachers", "progress", "total_activities", "progress_activities", "has_cert", "fecha_creacion", "ultima_actividad", "instancia_sence", "ruta_formativa", "plazo_limite", "plazo", "image", "cert_reprobada" };

	protected int CID = 0;
	protected int NAME = 1;
	protected int TEACHERS = 2;
	protected int PROGRESS = 3;
	protected int TOTAL_ACTIVITIES = 4;
	protected int PROGRESS_ACTIVITIES = 5;
	protected int HAS_CERT = 6;
	protected int FECHA_CREACION = 7;
	protected int ULTIMA_ACTIVIDAD = 8;
	protected int INSTANCIA_SENCE = 9;
	protected int RUTA_FORMATIVA = 10;
	protected int PLAZO_LIMITE = 11;
	protected int PLAZO = 12;
	protected int IMAGEN = 13;
	protected int CERT_REPROBADA = 14;

	public DB_Courses_DataSource(Context context) {
		dbHelper = new MySQLiteHelper(context);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Both date strings are parsed with the pattern yyyy-MM-dd HH:mm:ss into milliseconds. If
	 * parsing fails, the exception is swallowed: a bad fecha_creacion leaves both dates unset, and
	 * a bad ultima_actividad leaves only that one unset. The row is still inserted. The boolean
	 * certificate flag is stored as 1 or 0.
	 */
	public Item_Course create(String cid, String name, String teachers, String progress, int total_activities, int progress_activities, int has_cert, String fecha_creacion, String ultima_actividad, String instancia_sence, int ruta_formativa, int plazo_limite, String plazo, String image, Boolean hasCertReprobada) {
		ContentValues values = new ContentValues();
		values.put("cid", cid);
		values.put("name", name);
		values.put("teachers", teachers);
		values.put("progress", progress);
		values.put("total_activities", total_activities);
		values.put("progress_activities", progress_activities);
		values.put("has_cert", has_cert);
		values.put("instancia_sence", instancia_sence);
		values.put("ruta_formativa", ruta_formativa);
		values.put("plazo_limite", plazo_limite);
		values.put("plazo", plazo);
		values.put("image", image);
		values.put("cert_reprobada", hasCertReprobada ? 1 : 0);
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		try {
			values.put("fecha_creacion", sdf.parse(fecha_creacion).getTime());
			values.put("ultima_actividad", sdf.parse(ultima_actividad).getTime());
		} catch (ParseException e) {
			e.printStackTrace();
		}
		long insertId = database.insert("courses", null, values);
		Cursor cursor = database.query("courses", allColumns, "cid = " + insertId, null, null, null, null);
		cursor.moveToFirst();
		Item_Course newAct = cursorToCourse(cursor);
		cursor.close();
		return newAct;
	}

	/**
	 * True when at least one course with that cid was changed.
	 */
	public boolean update(String cid, ContentValues values) {
		return database.update("courses", values, "cid = ?", new String[] { cid }) > 0;
	}

	public void delete(Item_Course act) {
		String id = act.getCid();
		database.delete("courses", "cid = ?", new String[] { id });
	}

	public void deleteAll() {
		database.delete("courses", null, null);
	}

	public JSONArray getAll() {
		JSONArray cursos = new JSONArray();
		// Newest first by creation time. Output keys are partly Spanish ("nombre", "profesores",
		// "imagen"), and the dates are not included.
		Cursor cursor = database.query("courses", allColumns, null, null, null, null, "fecha_creacion DESC");
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			Item_Course c = cursorToCourse(cursor);
			JSONObject json_c = new JSONObject();
			try {
				json_c.put("cid", c.getCid());
				json_c.put("nombre", c.getName());
				json_c.put("profesores", c.getTeachers());
				json_c.put("progress", c.getProgress());
				json_c.put("total_activities", c.getTotalactivities());
				json_c.put("progress_activities", c.getProgressActivities());
				json_c.put("has_cert", c.hasCert());
				json_c.put("instancia_sence", c.getInstanciaSence());
				json_c.put("ruta_formativa", c.getRutaFormativa());
				json_c.put("plazo_limite", c.getPlazoLimite());
				json_c.put("plazo", c.getPlazo());
				json_c.put("imagen", c.getImagen());
				json_c.put("cert_reprobada", c.hasCertReprobada() ? 1 : 0);
				cursos.put(json_c);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			cursor.moveToNext();
		}
		cursor.close();
		return cursos;
	}

	/**
	 * Both date columns are read by the query but not passed on, and cert_reprobada counts as true
	 * only when it equals 1.
	 */
	private Item_Course cursorToCourse(Cursor cursor) {
		return new Item_Course(cursor.getString(CID), cursor.getString(NAME), cursor.getString(TEACHERS), cursor.getString(PROGRESS), cursor.getInt(TOTAL_ACTIVITIES), cursor.getInt(PROGRESS_ACTIVITIES), cursor.getInt(HAS_CERT), cursor.getString(INSTANCIA_SENCE), cursor.getInt(RUTA_FORMATIVA), cursor.getInt(PLAZO_LIMITE), cursor.getString(PLAZO), cursor.getString(IMAGEN), cursor.getInt(CERT_REPROBADA) == 1);
	}
}
