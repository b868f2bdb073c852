/*
 * Stores route rows (an rfid, a name and a delta) in the routes table of the database opened
 * through MySQLiteHelper, and reads them back as Item_Route objects or as a JSON array. open must
 * be called before any other method, because the database field is only set there, and close
 * releases the connection through the helper. create and getAll both turn cursor rows into items
 * with cursorToRoute, which depends on the column order held in allColumns.
 */
package com.beldedex.flip.databases;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.beldedex.flip.items.Item_Route;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DB_Routes_Datasource {

    private SQLiteDatabase database;
    private MySQLiteHelper dbHelper;

    private final String[] allColumns = { "rfid", "nombre", "delta" };

    private final String table = "routes";
    /**
     * These are positions within allColumns, so cursorToRoute reads rfid at 0, nombre at 1 and
     * delta at 2; the array and these indexes must change together.
     */
    protected int RFID = 0;
    protected int NAME = 1;
    protected int DELTA = 2;

    public DB_Routes_Datasource(Context context) {
        dbHelper = new MySQLiteHelper(context);
    }

    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    public void close() {
        dbHelper.close();
    }

    //Create
    public Item_Route create( int rfid, String name, int delta ){
        ContentValues values = new ContentValues();
        values.put( "rfid", rfid );
        values.put( "nombre", name );
        values.put( "delta", delta );
        // insert returns the new row id, or -1 if the row could not be written, and the row is
        // then read back by matching rfid against that id.
        long insertId = database.insert( "routes", null, values );

        Cursor cursor = database.query("routes", allColumns, "rfid = "
                + insertId, null, null, null, null);
        cursor.moveToFirst();
        Item_Route item = cursorToRoute(cursor);
        cursor.close();
        return item;
    }

    private Item_Route cursorToRoute(Cursor cursor) {
        return new Item_Route( cursor.getInt( RFID ), cursor.getString(NAME), cursor.getInt( DELTA ) );
    }

    //Update
    public boolean update(int rfid, ContentValues values ){
        // This returns true only when at least one row with the given rfid was changed.
        return database.update("routes", values, "rfid"
                + " = " + rfid, null ) > 0;
    }

    //delete one
    public void delete( Item_Route item ) {
        int id = item.getRfid();
        database.delete("routes", "rfid"
                + " = " + id, null);
    }

    //delete all
    public void deleteAll(){
        // A null where clause removes every row of the table.
        database.delete( table, null, null);
    }

    //JSON data
    public JSONArray getAll(){

        JSONArray array = new JSONArray();

        // Rows come back sorted by delta from smallest to largest, and an empty table gives an
        // empty array.
        Cursor cursor = database.query("routes", allColumns, null, null, null, null, "delta ASC" );

        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            Item_Route item = cursorToRoute(cursor);

            JSONObject jObj = new JSONObject();

            try {
                jObj.put( "rfid", item.getRfid() );
                jObj.put( "nombre", item.getName() );
                jObj.put( "delta", item.getDelta() );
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
