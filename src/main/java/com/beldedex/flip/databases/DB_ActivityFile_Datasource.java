/*
 * Keeps file activities in a table managed by the shared element data source and adds four columns
 * for file id, download count, url and size. create inserts a row and reads it back as a
 * FlipActivityFile; createCopy builds one from JSON for the current user. clear reconciles each
 * row with its file in the app files directory, and getAllFromCourse exports the current user's
 * rows as JSON.
 */
package com.beldedex.flip.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.beldedex.flip.FlipActivityFile;
import com.beldedex.flip.api.AppCompatActivity_Ext;
import com.beldedex.flip.api.FAPI;
import com.beldedex.flip.utils.downloads.DownloadsManager;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DB_ActivityFile_Datasource extends DB_ElementActivity_DataSource {
    /**
     * These indexes assume the parent's column list has 14 entries, so the four names appended in
     * the constructor land at 14 through 17 in this order.
     */
    protected int FS3ID = 14;
    protected int DOWNLOADS = 15;
    protected int URL = 16;
    protected int SIZE = 17;

    public DB_ActivityFile_Datasource(Context context) {
        super("file_activity", "file_activities", "fid", "fs3cid", "url", context);
        // Order must match FS3ID, DOWNLOADS, URL and SIZE above, since cursorToActivity reads by
        // position.
        allColumns = FAPI.concatArrays(allColumns, new String[]{"fs3id", "downloads", "url", "size"});
    }

    /**
     * The cid argument is stored under the parent's course id column and c_id under "cid"; the new
     * row is read back by its generated id so the returned object reflects what was stored.
     */
    public FlipActivityFile create(String fs3id, String cid, String c_id, int downloading, String file, String thumbnail, String title, String description, int edit, String tags, int master, String uid, Integer order, int downloads, String url, long size) {
        ContentValues values = new ContentValues();
        values.put("fs3id", fs3id);
        values.put(table_course_id, cid);
        values.put("cid", c_id);
        values.put("downloading", downloading);
        values.put("filename", file);
        values.put("image", thumbnail);
        values.put("name", title);
        values.put("description", description);
        values.put("update_", edit);
        values.put("tags", tags);
        values.put("downloads", downloads);
        values.put("url", url);
        values.put("size", size);
        values.put("master", master);
        values.put("uid", uid);

        // A missing order is stored as SQL NULL instead of a number.
        if (order == null) values.putNull("order_");
        else values.put("order_", order);

        long insertId = database.insert(table, null, values);
        Cursor cursor = database.query(table, allColumns, table_id + " = " + insertId, null, null, null, null);

        cursor.moveToFirst();
        FlipActivityFile activity = cursorToActivity(cursor);
        cursor.close();

        return activity;
    }

    /**
     * The copy goes under the new course id c_id, belongs to the current user and has master 0.
     * Missing string keys become null and missing numbers 0. A non-integer "order_" throws
     * JSONException, which is logged, and no row is inserted.
     */
    @Override
    public void createCopy(Integer c_id, JSONObject object){
        try {
            create(
                    object.optString("fs3id", null),
                    c_id.toString(),
                    object.optString("cid", null),
                    object.optInt("downloading"),
                    object.optString("filename", null),
                    object.optString("image", null),
                    object.optString("name", null),
                    object.optString("description", null),
                    object.optInt("update_"),
                    object.optString("tags", null),
                    0,
                    FAPI.getUID(),
                    object.has("order_") ? object.getInt("order_") : null,
                    object.optInt("downloads"),
                    object.optString("url", null),
                    object.optLong("size")
            );
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    protected FlipActivityFile cursorToActivity(Cursor cursor) {
        String aid = cursor.getString(FS3ID);
        String cid = cursor.getString(COURSE_ID);
        String title = cursor.getString(NAME);
        String post_title = cursor.getString(POST_NAME);
        String description = cursor.getString(DESCRIPTION);
        String thumbnail = cursor.getString(IMAGE);
        String url = cursor.getString(URL);
        String tags = cursor.getString(TAGS);
        String cid_db = cursor.getString(CID);
        Long size = cursor.getLong(SIZE);
        Integer downloads = cursor.getInt(DOWNLOADS);
        String filename = cursor.getString(FILENAME);
        Integer order = cursor.getInt(ORDER);

        return new FlipActivityFile(aid, cid, cid_db, title, post_title, description, size, thumbnail, downloads, url, tags, filename, order);
    }

    /**
     * Walks every row. A file present with matching size, and not listed in DownloadsManager, gets
     * downloading reset to 0. A size mismatch, for example 1024 bytes on disk against a stored
     * 2048, deletes the file, its metadata and the row. A missing file deletes the row.
     */
    public void clear(){
        Cursor cursor = database.query(table, allColumns, null, null, null, null, null);
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            String filename = cursor.getString(FILENAME);
            // The course id column is read as an int and turned into the string key that update
            // and delete take.
            String cid = String.valueOf(cursor.getInt(COURSE_ID));

            // Depends on AppCompatActivity_Ext.currentActivity being set to reach the files
            // directory.
            String path = String.format("%s/%s/%s", AppCompatActivity_Ext.currentActivity.getFilesDir().getPath(), table_plural, filename);
            File file = new File(path);
            if (file.exists()) {
                JSONObject fileObject = getFile(filename);
                // Without a recorded size the file cannot be checked and is left as it is.
                if (fileObject.has("size")) {
                    try {
                        long truesize = fileObject.getLong("size");
                        if (file.length() == truesize) {
                            if (!DownloadsManager.Contains(filename)) {
                                ContentValues values = new ContentValues();
                                values.put("downloading", 0);
                                update(cid, values);
                            }
                        } else {
                            Log.i("FLIPDEBUG", "Archivo corrupto eliminado");
                            file.delete();
                            deleteFile(filename);
                            delete(cid);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            } else {
                Log.i("FLIPDEBUG", "Archivo no existe: " + path);
                delete(cid);
            }
            cursor.moveToNext();
        }
        cursor.close();
    }

    /**
     * Size is exported as a string and is_title as false, which marks these entries as files, not
     * separators.
     */
    protected JSONObject jsonObjectFromActivity(FlipActivityFile activity) throws JSONException {
        JSONObject object = new JSONObject();

        object.put("fs3id", activity.getFs3id());
        object.put("thumbnail", activity.getImage());
        object.put("tags", activity.getTags());
        object.put("order", activity.getOrder());
        object.put("titulo", activity.getTitle());
        object.put("descripcion", activity.getDescription());
        object.put("is_title", false);
        object.put("url", activity.getUrl());
        object.put("size", activity.getSize().toString());
        object.put("downloads_user", activity.getDownloads());
        object.put("filename", activity.getFilename());
        // The parent's course id key carries the activity's aid value.
        object.put(table_course_id, activity.getAid());
        object.put("downloading", activity.getDownloading());

        return object;
    }

    public JSONArray getAllFromCourse(String courseID) {
        JSONArray array = new JSONArray();
        // Only non-master rows of the current user are returned, further limited to one course
        // when courseID is not null; values are bound as parameters.
        String whereClause = "master = 0 AND uid = ?" + (courseID != null ? " AND cid = ?" : "");
        String[] whereArgs = courseID != null
                ? new String[]{String.valueOf(FAPI.getUID()), courseID}
                : new String[]{String.valueOf(FAPI.getUID())};
        // Rows come back sorted by order_.
        Cursor cursor = database.query(table, allColumns, whereClause, whereArgs, null, null, "order_");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            FlipActivityFile f = cursorToActivity(cursor);

            try {
                // A row that fails JSON conversion is logged and left out, and the loop goes on.
                array.put(jsonObjectFromActivity(f));
            } catch (JSONException e) {
                e.printStackTrace();
            }

            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        return array;
    }
}
