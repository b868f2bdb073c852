package com.beldedex.flip.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.beldedex.flip.ActivityElement;
import com.beldedex.flip.api.FAPI;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashSet;
import java.util.Set;

/**
 * Clase/interfaz  para manejar las conexiones de la base de datos de
 * actividades principales. Esta abstracta porque todas las pestañas que tienen
 * actividades principales deberán implementar los mismos métodos, funcionalidad
 * general.
 */
public abstract class DB_ElementActivity_DataSource {

	/**
	 * Stays null until open() is called, so every query method below needs open() first.
	 */
	protected SQLiteDatabase database;
	protected MySQLiteHelper dbHelper;

	// Parámetros de columnas
	protected int ACT_ID = 0,
			COURSE_ID = 1,
			CID = 2,
			DOWNLOADING = 3,
			FILENAME = 4,
			IMAGE = 5,
			NAME = 6,
			POST_NAME = 7,
			DESCRIPTION = 8,
			UPDATE = 9,
			TAGS = 10,
			MASTER = 11,
			UID = 12,
			ORDER = 13;
	protected String table, table_plural, table_id, table_course_id, table_url;
	protected String[] allColumns;
	protected String[] allColumnsFiles = {"filename", "size"};

	public DB_ElementActivity_DataSource(String table_m, String table_plural,
			String table_id, String course_id, String table_url, Context context) {
		this.table = table_m;
		this.table_plural = table_plural;
		this.table_id = table_id;
		this.table_course_id = course_id;
		this.table_url = table_url;

		// The order here must match the index constants ACT_ID (0) to ORDER (13), because
		// cursorToActivity reads columns by position. Subclasses append their own columns after
		// these 14.
		this.allColumns = new String[]{table_id, course_id, "cid", "downloading",
			"filename", "image", "name", "post_name", "description",
			"update_", "tags", "master", "uid", "order_"};

		this.dbHelper = new MySQLiteHelper(context);
	}

	/**
	 * Metodo que Crea el database en modo 'writable'
	 * @throws SQLException Lanzado cuando error al momento de crear database.
	 */
    public void open() throws SQLException {
        // Assigns the shared field, so all later calls use this handle until close().
        this.database = dbHelper.getWritableDatabase();
    }

    /**
	 * Metodo que cierra la conex con el dbHelper.
	 */
    public void close() {
        // Closes through the helper; the database field still points at the closed handle until
        // open() is called again.
        dbHelper.close();
    }

    /**
	 * Metodo que actualiza informacion segun los datos pasados como parametros.
	 * @param course_id Id de curso a actualizar.
	 * @param values Valores de informacion a actualizar.
	 * @return <b>true</b> si se actualizo algun registro, <b>false</b> en caso contrario.
	 */
    public boolean update(String course_id, ContentValues values) {
        // Only rows of the current user (FAPI.getUID()) are changed, so other users' copies and
        // master rows with another uid are left alone. A null course_id becomes the text "null"
        // and matches nothing.
        String where = String.format("%s = ? AND uid = ?", table_course_id);
        return database.update(table, values, where , new String[]{String.valueOf(course_id), String.valueOf(FAPI.getUID())}) > 0;
    }
    
    /**
     * Metodo que actualiza el registro de un archivo.
     * @param filename Nombre del archivo.
     * @param values Valores a actualizar.
     * @return <b>true</b> si se actualizo algun registro.
     */
    public boolean updateFile(String filename, ContentValues values) {
        String where = "filename = ?";
        // Works on the shared "file" table, not on this source's own table.
        return database.update("file", values, where , new String[]{String.valueOf(filename)}) > 0;
    }
    
    /**
     * Metodo que elimina el registro de un archivo.
     * @param filename Nombre del archivo.
     */
    public void deleteFile(String filename) {
        String where = "filename = ?";
        database.delete("file", where, new String[]{String.valueOf(filename)});
    }   
    
	/**
	 * Metodo que elimina todos los registros de respectiva tabla segun el parametro
	 * pasado, y la id correspondiente de la tabla_course_id
	 * @param course_id Id de tabla correspondiente de curso.
	 */
    public void delete(String course_id) {
        // Unlike update(), this has no uid filter. It removes the rows of every user for the
        // course, master rows included.
        database.delete(table, table_course_id + " = ?", new String[]{String.valueOf(course_id)});
    }

    /**
	 * Metodo que elimina todos los registros de la tabla.
	 */
	public void delete() {
        // Empties the whole table for all users and courses.
        database.delete(table, null, null);
    }
	
	/**
	 * Metodo que cambia el estado de descarga de la actividad del usuario actual.
	 * @param course_id Id de tabla correspondiente de curso.
	 * @param downloading Informacion de tipo de descarga.
	 * @return <b>true</b> si se actualizo algun registro.
	 */
	public boolean changeDownloadingStatus(String course_id, int downloading) {
		ContentValues values = new ContentValues();
		values.put("downloading", downloading);
		// Goes through update(), so only the current user's row for the course changes.
		return update(course_id, values);
	}

	/**
	 * Metodo que pasar informacion de estructura de cursor a Actividad (Activity).
	 * @param cursor Estructura Cursor con informacion a extraer.
	 * @return <b>Activity</b> de tipo ActivityElement.
	 */
    protected ActivityElement cursorToActivity(Cursor cursor) {
        // The cursor must sit on a row queried with allColumns, or with a list whose first 14
        // names follow the same order.
        String course_id = cursor.getString(COURSE_ID);
        String cid = cursor.getString(CID);
        String name = cursor.getString(NAME);
        String post_name = cursor.getString(POST_NAME);
        String description = cursor.getString(DESCRIPTION);
        String image = cursor.getString(IMAGE);
        String filename = cursor.getString(FILENAME);
        String tags_s = cursor.getString(TAGS);
        // Any nonzero value counts as downloading, not only 1.
        Boolean downloading = (cursor.getInt(DOWNLOADING) != 0) ? true:false;
        // A NULL order_, as stored by create() when order is null, reads back as 0.
        Integer order = cursor.getInt(ORDER);
        ActivityElement res = new ActivityElement(course_id, name, post_name, description, image, downloading, tags_s, true, cid, order);
        res.setLocal(filename);
        return res;
    }

    /**
	 * Metodo que crea un registro en la tabla con los datos dados.
	 * @param course_id Id de curso de tabla.
	 * @param cid Id de tabla principal de Capsulas (Cursos, Documentos, Videos,etc).
	 * @param downloading Informacion de Descarga.
	 * @param filename Nombre de Archivo (base de datos).
	 * @param image Imagen en linea y extencion.
	 * @param name Nombre de Archivo referenciada.
	 * @param post_name Nombre de Publicacion.
	 * @param description Descripcion de Informacion.
	 * @param update Actualizacion (online/offline).
	 * @param tags Etiquetas.
	 * @param master Informacion principal (base del usuario).
	 * @param uid Id de Usuario.
	 * @param order Orden de tabla.
	 * @return <b>ActivityElement</b> referente a los datos del nuevo elemento.
	 */
	public ActivityElement create(String course_id, String cid, int downloading,
			String filename, String image, String name, String post_name,
			String description, int update, String tags, int master, String uid,
    		Integer order) {
    	
        ContentValues values = new ContentValues();
        values.put(table_course_id, course_id);
        values.put("cid", cid);
        values.put("downloading", downloading);
        values.put("filename", filename);
        values.put("image", image);
        values.put("post_name", post_name);
        values.put("description", description);
        values.put("name", name);
        values.put("update_", update);
        values.put("tags", tags);
        values.put("master", master);
        values.put("uid", uid);
        // A null order is stored as SQL NULL instead of being left out.
        if(order == null)
        	values.putNull("order_");
        else
        	values.put("order_", order);
        
        // Reads the new row back by its id so the returned element carries the stored values,
        // including column defaults.
        long insertId = database.insert(table, null, values);
        Cursor cursor = database.query(table,
            allColumns, table_id + " = " + insertId, null,
            null, null, null);
        cursor.moveToFirst();
        ActivityElement newA = cursorToActivity(cursor);
        cursor.close();
        return newA;
    }
	
    /**
	 * Metodo que obtiene el registro maestro (master a 1) de la actividad del curso dado.
	 * @param course_id Id de curso.
	 * @return <b>JSONObject</b> con las columnas del registro maestro.
	 */
	public JSONObject activityMasterAsJSONObject(String course_id) {
    	JSONObject activity = new JSONObject();
    	// Only master rows (master = 1) match. createCopy stores per-user copies with master 0, so
    	// those are never picked up here.
    	String where = String.format("%s = ? AND master = %s", table_course_id, 1);
        Cursor cursor = database.query(table,
                allColumns, where , new String[]{String.valueOf(course_id)},
                null, null, null);
        cursor.moveToFirst();
        // If several master rows match, later rows overwrite the same keys and the last row wins.
        // No match gives an empty object.
        while (!cursor.isAfterLast()) {
        	try {
		        for(int i=0;i<cursor.getColumnCount();i++){
		            switch(cursor.getType(i)){
			            case Cursor.FIELD_TYPE_STRING:    
			            	activity.put(cursor.getColumnName(i), cursor.getString(i));    
			             break;
			            case Cursor.FIELD_TYPE_FLOAT:    
			            	activity.put(cursor.getColumnName(i), cursor.getFloat(i));    
			            break;
			            case Cursor.FIELD_TYPE_INTEGER:    
			            	activity.put(cursor.getColumnName(i), cursor.getInt(i));
			            break;
			            case Cursor.FIELD_TYPE_BLOB:    
			            	activity.put(cursor.getColumnName(i), cursor.getBlob(i));    
			            break;
			            case Cursor.FIELD_TYPE_NULL:
			            	// org.json removes a key when given null, so NULL columns are absent
			            	// from the result instead of holding null.
			            	activity.put(cursor.getColumnName(i), null);
			            break;
		            }
		        }
        	}	
        	catch (JSONException e) {
        		e.printStackTrace();
        	}
            cursor.moveToNext();
        }
        cursor.close();
        return activity;
    }  
    
	/**
	 * Metodo que consulta todas las activades que tengan un update a 1 y que sean parte 
	 * local del usuario (master a 0).
	 * @return <b>JSONObject</b> con consulta de tabla por usuario local actual.
	 */
	public JSONObject activitiesNeedToBeUpdated() {
    	// Only the current user's pending rows are returned, keyed by course id.
    	JSONObject activities = new JSONObject();
        Cursor cursor = database.query(table,
                allColumns, "update_ = 1 AND master = 0 AND uid = ?", new String[]{String.valueOf(FAPI.getUID())},
                null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
        	JSONObject activity = new JSONObject();
        	try {
		        for(int i=0;i<cursor.getColumnCount();i++){
		            // There is no NULL case, so NULL columns are left out of each row's object.
		            switch(cursor.getType(i)){
			            case Cursor.FIELD_TYPE_STRING:    
			            	activity.put(cursor.getColumnName(i), cursor.getString(i));    
			             break;
			            case Cursor.FIELD_TYPE_FLOAT:    
			            	activity.put(cursor.getColumnName(i), cursor.getFloat(i));    
			            break;
			            case Cursor.FIELD_TYPE_INTEGER:    
			            	activity.put(cursor.getColumnName(i), cursor.getInt(i));
			            break;
			            case Cursor.FIELD_TYPE_BLOB:
			            	activity.put(cursor.getColumnName(i), cursor.getBlob(i));    
			            break;
		            }
		        }
		        // If the course id is missing or not an integer, getInt throws. That row is
		        // skipped and the loop goes on.
		        activities.put(String.valueOf(activity.getInt(table_course_id)), activity);
        	}
        	catch (JSONException e) {
        		e.printStackTrace();
        	}
            cursor.moveToNext();
        }
        cursor.close();
        return activities;
    }  
	
	/**
	 * Metodo que busca el nombre de archivo (databasefile) en la basede datos referente a la 
	 * informacion dada (course_id).
	 * @param course_id Id de curso dado.
	 * @return filename <b>String<b> referente al nombre de Archivo (database filename)
	 */
	public String getFilename(String course_id) {
    	// Returns "" when the course has no master row. With several master rows, the last
    	// filename read wins.
    	String filename = "";
    	String where = String.format("%s = ? AND master = 1", table_course_id);
        Cursor cursor = database.query(table,
                new String[]{"filename"}, where , new String[]{String.valueOf(course_id)},
                null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
        	filename = cursor.getString(0);
            cursor.moveToNext();
        }
        cursor.close();
        return filename;
    }  
	
	/**
	 * Metodo que busca todos los nombre de archivo (databasefile) en la base de datos 
	 * organizando la informacion en estructura tipo  tabla.
	 * @return filename <b>JSONObject</b> referente a todos los nombres de Archivos (database filename)
	 */
	public JSONObject getFilenames() {
    	// Keys are running indexes, so two filenames a and b give {"0":"a","1":"b"}.
    	JSONObject res = new JSONObject();
    	Set<String> listed = new HashSet<>();
        Cursor cursor = database.query(table,
                new String[]{"filename"}, null, null, null, null, null);

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
        	String filename = cursor.getString(0);
        	// A NULL filename does nothing here, because putting null only removes a key.
        	if(listed.add(filename))
        		try {
        			res.put(String.valueOf(res.length()), filename);
        		} catch (JSONException e) {
        			e.printStackTrace();
        		}
        	cursor.moveToNext();
        }
        cursor.close();
        return res;
    }  
	
	/**
	 * Metodo que Cuenta cuantas veces se usa un archivo especifico (filename)
	 * en registros maestros.
	 * @param filename nombre de Archivo a buscar registros
	 * @return <b>int</b> referente a la cantidad encontrada
	 */
	public int countFileUses(String filename) {
		// Counts only master rows of this source's table. Copies with master 0 that share the
		// filename are not counted.
		int cont = 0;
        Cursor cursor = database.query(table,
                new String[]{"filename"}, "filename = ? AND master = 1", new String[]{String.valueOf(filename)}, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
        	cont++;
            cursor.moveToNext();
        }
        cursor.close();
        return cont;
    }  
	
	// Consultas de la tabla de archivos

	/**
	 * Metodo que crea registro (info de archivo) en la base de datos.
	 * @param filename Nombre de archivo que se quiere crear.
	 * @param size Tamanio del Archivo.
	 * @return <b>long</b> Id del registro insertado.
	 */
	public long createFile(String filename, Integer size) {
        ContentValues values = new ContentValues();
        values.put("filename", filename);
        values.put("size", size);
        
        // SQLiteDatabase.insert returns -1 when the insert fails.
        return database.insert("file", null, values);
    }
	
	/**
	 * Metodo que obtiene registro de archivo indicado a traves del parametro, retornando 
	 * la informacion referente del mismo en estructura tipo tabla.
	 * @param filename Nombre de Archivo a busar.
	 * @return <b>JSONObject</b> referente a la informacion encontrada tipo tabla.
	 */
	public JSONObject getFile(String filename) {
    	JSONObject activity = new JSONObject();
        Cursor cursor = database.query("file",
                allColumnsFiles, "filename = ?", new String[]{String.valueOf(filename)},
                null, null, null);
        // No match returns an empty object. If several rows share the filename, the last one wins.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
        	try {
		        for(int i=0;i<cursor.getColumnCount();i++){
		            switch(cursor.getType(i)){
			            case Cursor.FIELD_TYPE_INTEGER:    
			            	// Sizes are read as long, so values beyond the int range stay intact.
			            	activity.put(cursor.getColumnName(i), cursor.getLong(i)); 
			            break;
			            default:
			            	// Everything else, NULL included, goes through getString. A NULL
			            	// column is then dropped from the object because its value is null.
			            	activity.put(cursor.getColumnName(i), cursor.getString(i));
			            break;
		            }
		        }
        	}
        	catch (JSONException e) {
        		e.printStackTrace();
        	}
            cursor.moveToNext();
        }
        cursor.close();
        return activity;
    } 
	
	/**
	 * Metodo que Muestra informacion completa de database (registros).
	 * Debe de ser usado de la mano con el Logcat para utilizarlo.
	 */
	public void DebugAllRows() {
    	
        Cursor cursor = database.query(table,
                allColumns, null, null,
                null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
        	JSONObject activity = new JSONObject();
        	try {
		        for(int i=0;i<cursor.getColumnCount();i++){
		            switch(cursor.getType(i)){
			            case Cursor.FIELD_TYPE_STRING:    
			            	activity.put(cursor.getColumnName(i), cursor.getString(i));    
			             break;
			            case Cursor.FIELD_TYPE_FLOAT:    
			            	activity.put(cursor.getColumnName(i), cursor.getFloat(i));    
			            break;
			            case Cursor.FIELD_TYPE_INTEGER:    
			            	activity.put(cursor.getColumnName(i), cursor.getInt(i)); 
			            break;
			            case Cursor.FIELD_TYPE_BLOB:
			            	activity.put(cursor.getColumnName(i), cursor.getBlob(i));    
			            break;
		            }
		        }
		        // Each row is logged at info level with an indent of 2 for reading in Logcat.
		        Log.i("DATABASE DEBUG", activity.toString(2));
        	}
        	catch (JSONException e) {
        		e.printStackTrace();
        	}
            cursor.moveToNext();
        }
        cursor.close();
    }
	
	/**
	 * Metodo que consulta la database en base a la informacion dada (course_id).
	 * @param course_id Id de curso, relacionado con tabla de database.
	 * @return Informacion de consta en estrucura JSON tipo tabla.
	 */
	public JSONObject activityAsJSONObject(String course_id) {
    	JSONObject activity = new JSONObject();
    	// Limited to the current user. An empty result means that user has no row for the course,
    	// and copyMaster relies on this.
    	String where = String.format("%s = ? AND uid = ?", table_course_id);
        Cursor cursor = database.query(table,
                allColumns, where , new String[]{String.valueOf(course_id), String.valueOf(FAPI.getUID())},
                null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
        	try {
		        for(int i=0;i<cursor.getColumnCount();i++){
		            switch(cursor.getType(i)){
			            case Cursor.FIELD_TYPE_STRING:
			            	activity.put(cursor.getColumnName(i), cursor.getString(i));    
			             break;
			            case Cursor.FIELD_TYPE_FLOAT:
			            	activity.put(cursor.getColumnName(i), cursor.getFloat(i));    
			            break;
			            case Cursor.FIELD_TYPE_INTEGER:
			            	activity.put(cursor.getColumnName(i), cursor.getInt(i)); 
			            break;
			            case Cursor.FIELD_TYPE_BLOB:
			            	activity.put(cursor.getColumnName(i), cursor.getBlob(i));    
			            break;
		            }
		        }
        	}	
        	catch (JSONException e) {
        		e.printStackTrace();
        	}
            cursor.moveToNext();
        }
        cursor.close();
        return activity;
    } 
	
	/**
	 * Metodo que se usa para crear una copia local de registros de usuario en database.
	 * @param index referente al nuevo registro del UserID en database
	 * @param master_activity de tipo JSONObject con infomracion de registro original a copiar
	 */
	protected void createCopy(Integer index, JSONObject master_activity) {
        try {
			// The copy is stored with master 0 and the current uid, under index as its course id.
			// A key missing from master_activity, because its column was NULL, is copied as NULL
			// (0 for the integer columns).
			create(index.toString(), master_activity.optString("cid", null), master_activity.optInt("downloading"), master_activity.optString("filename", null), 
					master_activity.optString("image", null), master_activity.optString("name", null), master_activity.optString("post_name", null), 
					master_activity.optString("description", null), master_activity.optInt("update_"), master_activity.optString("tags", null), 0, 
					FAPI.getUID(), master_activity.has("order_") ? master_activity.getInt("order_") : null);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
    }
	
	/**
	 * Metodo que copia las actividades maestras que el usuario actual aun no tiene,
	 * opcionalmente limitado a un curso (course_id).
	 * @param course_id Id de curso, o <b>null</b> para todos.
	 */
	public void copyMaster(String course_id) {
		// With a course_id the filter is "master = 1 AND <course column> = ?"; without one it
		// matches every master row. The trailing space in the second case does no harm.
		String where = String.format("master = 1 %s", course_id != null ? String.format("AND %s = ?", table_course_id) : "");
		String[] whereArgs = course_id != null ? new String[]{course_id} : null;
		Cursor cursor = database.query(table, allColumns, where, whereArgs, null, null, null);
		cursor.moveToFirst(); 
		while (!cursor.isAfterLast()) { 
			Integer index = cursor.getInt(COURSE_ID);
			// Queries the master again for each cursor row, by course id.
			JSONObject master_activity = activityMasterAsJSONObject(index.toString());
			JSONObject activity = activityAsJSONObject(index.toString());
			// Copies only when the current user has no row yet for the course, so repeated calls
			// do not create duplicates.
			if(activity.length() == 0)
				createCopy(index, master_activity);
			cursor.moveToNext();
		}
		cursor.close();
	}

}
