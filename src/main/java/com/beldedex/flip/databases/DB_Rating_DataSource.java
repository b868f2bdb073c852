package com.beldedex.flip.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Clase/interfaz para manejar las conexiones de la base de datos de
 * calificaciones (Rating).
 */
public class DB_Rating_DataSource { 

  // Database fields
  private SQLiteDatabase database;
  private MySQLiteHelper dbHelper;
  /**
   * Used only for queries and JSON field names; nothing here reads these columns by position.
   */
  private String[] allColumns = { "aid", "data", "stars", "video", "uid", "date" };

  /**
   * Constructor de clase Rating_DataSource.
   * @param context Activity de donde se invoca clase.
   */
  public DB_Rating_DataSource(Context context) {
    // database stays null until open() is called.
    dbHelper = new MySQLiteHelper(context);
  }

  /**
   * Metodo que Crea el database en modo 'writable'.
   * @throws SQLException Error de creacion de database.
   */
  public void open() throws SQLException {
    database = dbHelper.getWritableDatabase();
  }

  /**
	 * Metodo que cierra la conex con el dbHelper.
	 */
  public void close() {
    dbHelper.close();
  }

  /**
   * Metodo que crea un registro en la tabla con los datos dados,
   * reemplazando el existente para el mismo id, video y usuario.
   * @param id Identificador de la actividad calificada.
   * @param data Datos de la calificacion.
   * @param stars Numero de estrellas.
   * @param video Tipo de calificacion (columna video).
   * @param uid Identificador del usuario.
   * @param date Fecha de la calificacion.
   * @return <b>long</b> Nuevo ID de registro.
   */
  public long create(String id, String data, int stars, int video, String uid, String date) {
    ContentValues values = new ContentValues();
    values.put("aid", id);
    values.put("data", data);
    values.put("stars", stars);
    values.put("video", video);
    values.put("uid", uid);
    values.put("date", date);
    // The delete runs before the insert, so this method keeps at most one row per aid, video and
    // uid. With a null uid, exist() is false and nothing is removed first.
    if(exist(id, video, uid)) 
    	delete(id, video, uid);
    return database.insert("rating", null, values);
  }

  /**
   * Metodo que actualiza un registro completo de la database.
   * @param id Identificador de la actividad calificada.
   * @param values Conjunto de datos a actualizar.
   * @param video Tipo de calificacion (columna video).
   * @param uid Identificador del usuario 
   * @return <b>true</b> Actualizacion completa en caso de que hubiera registro, <b>false</b> en caso contrario.
   */
  public boolean update(String id, ContentValues values, int video, String uid) {
  	// uid is passed as a bind argument, and Android rejects null bind arguments, so a null uid
  	// returns early.
  	if(uid == null) return false;
    // video is an int, so it is concatenated into the filter; the string ids are bound.
    return database.update("rating", values, "video = " + video + " AND aid = ? AND uid = ?",
        new String[]{String.valueOf(id), uid}) > 0;
  }

  /**
   * Eliminar todos los registros de la Rating concerniente al id.
   * @param id Identificador de Ratting a eliminar.
   * @param video Tipo de calificacion (columna video).
   * @param uid Identificador del usuario.
   */
  public void delete(String id, int video, String uid) {
  	if(uid == null) return;
    database.delete("rating", "video = " + video + " AND aid = ? AND uid = ?",
        new String[]{String.valueOf(id), uid});
  }

  /**
   * Borrar todos los registros (info) de la tabla.
   */
  public void delete() {
    database.delete("rating", null, null);
  }
  
  /**
   * Verifica si existe un registro especifico.
   * @param id Identificador de Ratting a buscar.
   * @param video Tipo de calificacion (columna video).
   * @param uid Identificador del usuario.
   * @return <b>boolean</b> Valor <b>true</b> si la consulta coincide con uno existente en la DB.
   */
  public boolean exist(String id, int video, String uid) {
  	if(uid == null) return false;
  	boolean result = false;
    Cursor cursor = database.query("rating",
        allColumns, "video = " + video + " AND aid = ? AND uid = ?",
        new String[]{String.valueOf(id), uid}, null, null, null);
    cursor.moveToFirst();
    // True as soon as at least one matching row exists.
    while (!cursor.isAfterLast()) {
    	result = true;
		cursor.moveToNext();
    }
    cursor.close();
    return result;
  }
  
  /**
   * Obtiene de la DB informacion de registros referentes a 
   * Rating, por medio de respecto id.
   * @param id Identificador del Ratting, o <b>null</b> para todos.
   * @param video Tipo de calificacion (columna video).
   * @return <b>JSONObject</b> Todos los registros de Rating referentes al id.
   */
  public JSONObject ratingNeedToSend(String id, int video) {
  	// No uid filter: ratings of all users are returned, keyed by aid. Rows with the same aid
  	// overwrite each other and the last wins.
  	JSONObject ratings = new JSONObject();
    Cursor cursor = database.query("rating",
        allColumns, "video = " + video + (id != null ? " AND aid = ?" : ""),
        id != null ? new String[]{id} : null, null, null, null);
    cursor.moveToFirst();
    while (!cursor.isAfterLast()) {
    	JSONObject rating = new JSONObject();
    	try {
	        for(int i=0;i<cursor.getColumnCount();i++){
	            // There is no NULL case, so NULL columns are left out of each rating.
	            switch(cursor.getType(i)){
		            case Cursor.FIELD_TYPE_STRING:
		            	rating.put(cursor.getColumnName(i), cursor.getString(i));    
		             break;
		            case Cursor.FIELD_TYPE_FLOAT:
		            	rating.put(cursor.getColumnName(i), cursor.getFloat(i));    
		            break;
		            case Cursor.FIELD_TYPE_INTEGER:
		            	rating.put(cursor.getColumnName(i), cursor.getInt(i));
		            break;
		            case Cursor.FIELD_TYPE_BLOB:
		            	rating.put(cursor.getColumnName(i), cursor.getBlob(i));    
		            break;
	            }
	        }
	        // If aid is not an integer, getInt throws. That rating is skipped and the loop
	        // continues.
	        ratings.put(String.valueOf(rating.getInt("aid")), rating);
    	}
    	catch (JSONException e) {
    		e.printStackTrace();
    	}
        cursor.moveToNext();
    }
    cursor.close();
    return ratings;
  }  
}
