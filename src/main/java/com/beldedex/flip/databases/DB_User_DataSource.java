/*
 * Holds the user's profile, flags, colours and token in the user table and exports them as one
 * JSON object. open must be called first to get the writable database, and close releases it
 * through the helper. create writes rows, update and delete change or remove them by uid, and
 * userAsJSONObject reads them back, mapping each column to a JSON field of the same name.
 */
package com.beldedex.flip.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

public class DB_User_DataSource {
    private SQLiteDatabase database;
    private final MySQLiteHelper dbHelper;

    /**
     * These are the columns userAsJSONObject reads, in the order its keys are filled.
     */
    private final String[] allColumns = { "uid",
            "email",
            "username",
            "first_name",
            "last_name",
            "token",
            "has_support",
            "has_notifications",
            "rut",
            "serie_carnet",
            "phone",
            "background_color",
            "foreground_color",
            "instid",
            "language" };

    public DB_User_DataSource(Context context) {
        dbHelper = new MySQLiteHelper(context);
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    //Create
    public long create( String uid, String email, String username, String firstName, String lastName,
                        String token, Integer has_support, Integer has_notifications, String rut, String serie_carnet,
                        String phone, String background_color, String foreground_color, Integer instid, String language ) {
        // Each argument goes into its own column, and a null Integer or String is stored as SQL
        // NULL. The result is the new row id, or -1 if the insert fails.
        ContentValues values = new ContentValues();
        values.put( "uid", uid );
        values.put( "email", email );
        values.put( "username", username);
        values.put( "first_name", firstName );
        values.put( "last_name", lastName);
        values.put( "token", token );
        values.put( "has_support", has_support );
        values.put( "has_notifications", has_notifications );
        values.put( "rut", rut );
        values.put( "serie_carnet", serie_carnet );
        values.put( "phone", phone );
        values.put( "background_color", background_color );
        values.put( "foreground_color", foreground_color );
        values.put( "instid", instid );
        values.put( "language", language );

        return database.insert( "user", null, values );
    }

    //Update
    public boolean update(String id, ContentValues values ){

        // This returns true when a row with the given uid was changed.
        return database.update("user", values, "uid"
                + " = ?", new String[]{ id } ) > 0;
    }

    //delete
    public void delete( String id ) {
        // This removes the rows whose uid equals id, which is bound as an argument.
        database.delete("user", "uid"
                + " = ?", new String[]{ id });
    }

    //JSON data
    public JSONObject userAsJSONObject(){
        // One object is shared by all rows. If the table holds more than one row, each later row
        // overwrites the keys of the earlier ones, and an empty table returns an empty object.
        JSONObject jObj = new JSONObject();

        Cursor cursor = database.query("user", allColumns, null, null, null, null, null );

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            try {
                for(int i=0;i<cursor.getColumnCount();i++){
                    // Values stored as integers, such as has_support, has_notifications or instid,
                    // are read with getInt as 32-bit ints. A null column yields a null string, and
                    // putting it removes that key, including one filled by an earlier row.
                    switch(cursor.getType(i)){
                        case Cursor.FIELD_TYPE_BLOB:
                            jObj.put( cursor.getColumnName(i), cursor.getBlob(i));
                            break;

                        case Cursor.FIELD_TYPE_FLOAT:
                            jObj.put( cursor.getColumnName(i), cursor.getFloat(i));
                            break;

                        case Cursor.FIELD_TYPE_INTEGER:
                            jObj.put( cursor.getColumnName(i), cursor.getInt(i));
                            break;

                        default:
                            jObj.put( cursor.getColumnName(i), cursor.getString(i));
                            break;
                    }
                }

            } catch (JSONException e) {
                // After a failure, the keys already written for this row stay in the object.
                e.printStackTrace();
            }

            cursor.moveToNext();
        }
        // make sure to close the cursor
        cursor.close();
        return jObj;
    }
}
