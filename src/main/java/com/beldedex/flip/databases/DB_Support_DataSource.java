/*
 * Keeps support records (data, model, system, uid and date) in the support table and hands them
 * out as JSON. Callers open the data source first, since every other method uses the database that
 * open sets, and close it when done. Rows are matched by sid through a bound argument, and
 * supportNeedToSend turns each stored row into a JSON object keyed by column name.
 */
package com.beldedex.flip.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DB_Support_DataSource {
    private SQLiteDatabase database;
    private MySQLiteHelper dbHelper;
    private String[] allColumns = { "sid", "data",
            "model", "system", "uid", "date" };

    public DB_Support_DataSource(Context context) {
        dbHelper = new MySQLiteHelper(context);
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    public long create( String data, String model, String system, String uid, String date ) {
        ContentValues values = new ContentValues();
        values.put( "data", data );
        values.put( "model", model );
        values.put( "system", system );
        values.put( "uid", uid );
        values.put( "date", date );
        // sid is not set here; the result is the new row id, or -1 when the insert fails.
        return database.insert( "support", null, values );
    }

    //Update
    public boolean update(String search, ContentValues values ){

        // This is true when at least one row whose sid equals search was changed; the value is
        // bound as an argument rather than written into the SQL.
        return database.update("support", values, "sid"
                + " = ?", new String[]{ search } ) > 0;
    }

    //delete; a null id deletes every row
    public void delete( String id ) {
        String whereClause = null;
        String[] whereArgs = null;
        if( id != null ){
            whereClause = "sid" + " = ?";
            whereArgs = new String[]{ id };
        }

        database.delete("support", whereClause, whereArgs);
    }

    //JSON data
    public JSONArray supportNeedToSend(){
        JSONArray array = new JSONArray();

        Cursor cursor = database.query("support", allColumns, null, null, null, null, null );

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            JSONObject jObj = new JSONObject();

            try {
                for(int i=0;i<cursor.getColumnCount();i++){
                    // Each value goes into JSON by its SQLite storage type. An integer read with
                    // getInt is cut to 32 bits and a float to single precision, while text and
                    // null fall through to getString. Putting a null removes the key, so null
                    // columns are left out of the object.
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

                // A row is added only after every column has been written, so a JSONException
                // drops the whole row.
                array.put( jObj );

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
