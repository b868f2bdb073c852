/*
 * Keeps section separators, the title rows that divide a course's activities, in a table managed
 * by the shared element data source. A separator has no file, so filename is empty and
 * downloading, update_ and master are 0. Exported entries carry is_title true, which tells them
 * apart from file entries exported with is_title false.
 */
package com.beldedex.flip.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.beldedex.flip.ActivityElement;
import com.beldedex.flip.api.FAPI;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DB_ActivitySeparator_Datasource extends DB_ElementActivity_DataSource {

    public DB_ActivitySeparator_Datasource(Context context) {
        super("title", "titles", "ttid", "ttid", "url_separator", context);
    }

    /**
     * Unlike the file version this also stores post_title, and it sets fixed values for the
     * file-related columns.
     */
    public ActivityElement create(String cid, String c_id, String thumbnail, String title, String post_title, String description, String tags, String uid, Integer order) {
        ContentValues values = new ContentValues();
        values.put("cid", c_id);
        values.put("downloading", 0);
        values.put("filename", "");
        values.put("image", thumbnail);
        values.put("name", title);
        values.put("post_name", post_title);
        values.put("description", description);
        values.put("update_", 0);
        values.put("tags", tags);
        values.put("master", 0);
        values.put("uid", uid);

        // A null order is stored as SQL NULL instead of a number.
        if (order == null) values.putNull("order_");
        else values.put("order_", order);

        // The row is read back by its generated id so the returned element reflects the stored
        // values.
        long insertId = database.insert(table, null, values);
        Cursor cursor = database.query(table, allColumns, table_id + " = " + insertId, null, null, null, null);

        cursor.moveToFirst();
        ActivityElement activity = cursorToActivity(cursor);
        cursor.close();

        return activity;
    }

    public JSONArray getAllFromCourse(String courseID) {
        JSONArray array = new JSONArray();
        // Same filter as for file activities: non-master rows of the current user, optionally
        // restricted to one course.
        String whereClause = "master = 0 AND uid = ?" + (courseID != null ? " AND cid = ?" : "");
        String[] whereArgs = courseID != null
                ? new String[]{String.valueOf(FAPI.getUID()), courseID}
                : new String[]{String.valueOf(FAPI.getUID())};
        // Rows come back sorted by order_.
        Cursor cursor = database.query(table, allColumns, whereClause, whereArgs, null, null, "order_");

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            ActivityElement f = cursorToActivity(cursor);

            try {
                // A row that fails JSON conversion is logged and skipped.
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

    /**
     * Writes no fs3id, url, size or filename keys, since separators have no file.
     */
    protected JSONObject jsonObjectFromActivity(ActivityElement activity) throws JSONException {
        JSONObject separator = new JSONObject();

        separator.put("thumbnail", activity.getImage());
        separator.put("titulo", activity.getTitle());
        separator.put("post_titulo", activity.getPostTitle());
        separator.put("descripcion", activity.getDescription());
        separator.put("tags", activity.getTags());
        separator.put("downloading", activity.getDownloading());
        separator.put("is_title", true);
        separator.put("order", activity.getOrder());

        return separator;
    }
}
