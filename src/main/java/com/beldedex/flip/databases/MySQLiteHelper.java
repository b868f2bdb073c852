/*
 * Builds and migrates the local SQLite database flip.db through Android's SQLiteOpenHelper. When
 * the file does not exist yet, onCreate runs every table-creation string once, giving the version
 * 37 layout directly. When an existing file carries a lower version, onUpgrade runs, in ascending
 * order, each numbered step whose threshold is above that version, adding tables and columns until
 * the layout matches. The creation strings and the upgrade chain describe the same schema twice
 * and must be changed together. Callers only construct the helper; the framework decides which of
 * the two methods runs on first open.
 */
package com.beldedex.flip.databases;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class MySQLiteHelper extends SQLiteOpenHelper {

    /**
     * The framework stores this number in the database file. Raising it makes the framework call
     * onUpgrade with the stored number on existing installs. Each schema change therefore needs a
     * new step guarded by oldVersion below the new value, plus the same change in the matching
     * creation string for fresh installs.
     */
    private static final int DATABASE_VERSION = 37;
    private static final String DATABASE_NAME = "flip.db";

    /**
     * Current user layout. Fresh installs get it at once, while older files reach the same columns
     * through the upgrade steps, for example rut and serie_carnet in step 16 and language in step
     * 35. An integer primary key is SQLite's rowid, so uid stays unique.
     */
    private static final String USER_CREATE = "create table " +
            "user( uid integer primary key, email text, username text, first_name text, last_name text," +
            "token text, has_support integer, has_notifications integer, rut text, serie_carnet text, phone text, background_color text, foreground_color text," +
            "instid integer, language text);";

    private static final String COURSES_CREATE = "create table " +
            "courses( cid integer primary key, name text, teachers text, progress text, total_activities integer," +
            "progress_activities integer, has_cert integer, fecha_creacion real, ultima_actividad real, instancia_sence text, ruta_formativa integer," +
            "plazo_limite integer, plazo text, image text, cert_reprobada integer);";

    /**
     * Current video layout. On upgraded files the later columns are appended by ALTER TABLE, so
     * the physical column order differs from this string (post_name and description come near the
     * end, from step 36). Reads should therefore go by column name, not position. AUTOINCREMENT
     * keeps vid values from being reused after deletes.
     */
    private static final String VIDEO_CREATE = "create table " +
            "video( vid integer primary key autoincrement, vcid integer, cid text, data text, date text, downloading integer, filename text, " +
            "image text, name text, post_name text, description text, percent text, pre_activities text, realSource text, sent integer, source text, " +
            "update_ integer, url text, duration text, current_time_ text, tags text, has_cert integer, num_retries integer," +
            "curr_retry integer, porc_req integer, master integer, uid text, poll integer, formativa integer, order_ integer, duracion_segmentos integer," +
            "data_segmentos text, has_feedback integer, has_open_questions integer, evaluation integer, has_feedback_alumno integer, offline_views integer);";

    private static final String ANSWERS_CREATE = "create table " +
            "answers(ansid integer primary key autoincrement, data text, pgid text, sent integer, vcid text, pcid text, ccid text, uid text, date text);";

    private static final String SUPPORT_CREATE = "create table " +
            "support(sid integer primary key autoincrement, data text, model text, system text, uid text, date text);";

    private static final String RATING_CREATE = "create table " +
            "rating(rid integer primary key autoincrement, aid integer, data text, stars int, video int, uid text, date text);";

    /**
     * The text primary key allows one row per file name. A second insert with the same filename
     * fails with a constraint error unless the caller picks a conflict strategy.
     */
    private static final String FILE_CREATE = "create table " +
            "file(filename text primary key, size integer);";

    /**
     * Same columns as video except the key names. pid is a plain integer primary key without
     * AUTOINCREMENT, so SQLite may reuse the highest id after that row is deleted.
     */
    private static final String PODCAST_CREATE = "create table " +
            "podcast(pid integer primary key, pcid integer, cid text, data text, date text, downloading integer, filename text, " +
            "image text, name text, post_name text, description text, percent text, pre_activities text, realSource text, sent integer, source text, " +
            "update_ integer, url text, duration text, current_time_ text, tags text, has_cert integer, num_retries integer," +
            "curr_retry integer, porc_req integer, master integer, uid text, poll integer, formativa integer, order_ integer, duracion_segmentos integer," +
            "data_segmentos text, has_feedback integer, has_open_questions integer, evaluation integer, has_feedback_alumno integer, offline_views integer);";

    /**
     * The table is named cuestionario, so queries must use that name rather than the constant's
     * name.
     */
    private static final String QUESTIONNAIRE_CREATE = "create table " +
            "cuestionario(ctid integer primary key, ccid integer, cid text, data text, date text, downloading integer, filename text, " +
            "image text, name text, post_name text, description text, percent text, pre_activities text, sent integer, " +
            "update_ integer, tags text, has_cert integer, num_retries integer, curr_retry integer, porc_req integer, master integer, uid text," +
            "poll integer, formativa integer, order_ integer, has_feedback integer, has_open_questions integer, evaluation integer, has_feedback_alumno integer," +
            "offline_views integer);";


    private static final String TITLE_CREATE = "create table " +
            "title(ttid integer primary key, cid text, downloading integer, filename text, image text, name text," +
            "post_name text, description text, update_ integer, tags text, master integer, uid text, order_ integer);";

    private static final String ROUTES_CREATE = "create table " +
            "routes(rfid integer primary key, nombre text, delta integer);";

    /**
     * Step 20 also uses this string and creates the current layout. That is harmless: any file
     * below 20 is also below 26, so step 26 drops and recreates the table before step 36 adds
     * description and post_name.
     */
    private static final String FILE_ACTIVITY_CREATE = "create table "+
            "file_activity(fid integer primary key, fs3id integer, fs3cid integer, cid text," +
            "downloading integer, filename text, downloads integer, url text, size integer, image text, name text, post_name text, description text," +
            "update_ integer, tags text, master integer, uid text, order_ integer);";

    public MySQLiteHelper(Context context) {
        // Passing null as the cursor factory gives the framework's default cursors. The file is
        // created or upgraded only on the first getReadableDatabase or getWritableDatabase call.
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Runs only when flip.db does not exist yet, so onUpgrade never runs for that install and
     * these strings must already hold every column the upgrade steps add. No table references
     * another, so the statement order does not matter here.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(USER_CREATE);
        db.execSQL(COURSES_CREATE);
        db.execSQL(VIDEO_CREATE);
        db.execSQL(ANSWERS_CREATE);
        db.execSQL(SUPPORT_CREATE);
        db.execSQL(RATING_CREATE);
        db.execSQL(FILE_CREATE);
        db.execSQL(PODCAST_CREATE);
        db.execSQL(QUESTIONNAIRE_CREATE);
        db.execSQL(TITLE_CREATE);
        db.execSQL(FILE_ACTIVITY_CREATE);
        db.execSQL(ROUTES_CREATE);
    }

    /**
     * Each block is a separate if, not an else-if, so a file at an old version falls through every
     * later block. For example, oldVersion 33 runs the blocks for 34, 35, 36 and 37, adding
     * has_feedback_alumno, language, the description and post_name pairs, and offline_views. Block
     * order matters because a block may alter a table that only an earlier block created. An
     * exception from an unguarded statement propagates to the caller that opened the database.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        if(oldVersion < 2) {
            db.execSQL("ALTER TABLE video ADD COLUMN tags text");
        }
        if(oldVersion < 3) {
            db.execSQL(FILE_CREATE);
        }
        if(oldVersion < 4){
            db.execSQL("ALTER TABLE courses ADD COLUMN progress text");
            db.execSQL("ALTER TABLE courses ADD COLUMN total_activities integer");
            db.execSQL("ALTER TABLE courses ADD COLUMN progress_activities integer");
        }
        if(oldVersion < 5){
            db.execSQL("ALTER TABLE courses ADD COLUMN has_cert integer");
        }
        if(oldVersion < 6){
            db.execSQL("ALTER TABLE video ADD COLUMN has_cert integer");
        }
        if(oldVersion < 7){
            db.execSQL("ALTER TABLE video ADD COLUMN num_retries integer");
            db.execSQL("ALTER TABLE video ADD COLUMN curr_retry integer");
            db.execSQL("ALTER TABLE video ADD COLUMN porc_req integer");
        }
        if(oldVersion < 8){
            db.execSQL("ALTER TABLE courses ADD COLUMN fecha_creacion real");
            db.execSQL("ALTER TABLE courses ADD COLUMN ultima_actividad real");
        }
        if(oldVersion < 9){
            db.execSQL("ALTER TABLE answers ADD COLUMN uid text");
            db.execSQL("ALTER TABLE answers ADD COLUMN date text");

            db.execSQL("ALTER TABLE support ADD COLUMN uid text");
            db.execSQL("ALTER TABLE support ADD COLUMN date text");

            db.execSQL("ALTER TABLE rating ADD COLUMN uid text");
            db.execSQL("ALTER TABLE rating ADD COLUMN date text");
        }
        if(oldVersion < 10){
            // Rebuild the video table, copying the old columns into the new schema
            String columns = "vcid,cid,data,date,downloading,filename,image,name,percent,pre_activities,realSource,sent,source," +
                    "update_,url,duration,current_time_,tags,has_cert,num_retries,curr_retry,porc_req";

            db.execSQL("PRAGMA foreign_keys=off");
            db.execSQL("BEGIN TRANSACTION");
            // Renaming first frees the name video for the new table while keeping the old rows
            // readable for the copy. old_video is dropped only after the copy succeeds.
            db.execSQL("ALTER TABLE video RENAME TO old_video");
            // The layout of version 10: the steps below add the columns that came later.
            db.execSQL("create table video( vid integer primary key autoincrement, vcid integer, cid text, data text, date text, downloading integer, filename text, " +
                    "image text, name text, percent text, pre_activities text, realSource text, sent integer, source text, " +
                    "update_ integer, url text, duration text, current_time_ text, tags text, has_cert integer, num_retries integer," +
                    "curr_retry integer, porc_req integer, master integer, uid text);");
            db.execSQL("INSERT INTO video("+columns+") SELECT * FROM old_video");
            db.execSQL("DROP TABLE old_video");
            db.execSQL("COMMIT");
            db.execSQL("PRAGMA foreign_keys=on");
        }
        if(oldVersion < 11){
            db.execSQL("ALTER TABLE user ADD COLUMN has_support integer");
        }
        if(oldVersion < 12){
            db.execSQL("ALTER TABLE video ADD COLUMN poll integer");
        }
        if(oldVersion < 13){
            db.execSQL("ALTER TABLE video ADD COLUMN order_ integer");
        }
        if(oldVersion < 14){
            db.execSQL("ALTER TABLE video ADD COLUMN duracion_segmentos integer");
            db.execSQL("ALTER TABLE video ADD COLUMN data_segmentos text");
        }
        if(oldVersion < 15){
            // Each table made by a step has that version's layout: the steps after it add the later columns.
            db.execSQL("create table podcast(pid integer primary key, pcid integer, cid text, data text, date text, downloading integer, filename text, " +
                    "image text, name text, percent text, pre_activities text, realSource text, sent integer, source text, " +
                    "update_ integer, url text, duration text, current_time_ text, tags text, has_cert integer, num_retries integer," +
                    "curr_retry integer, porc_req integer, master integer, uid text, poll integer, order_ integer, duracion_segmentos integer," +
                    "data_segmentos text);");
            // Adds to answers the pcid column that podcast rows also carry, in the same step that
            // creates podcast.
            db.execSQL("ALTER TABLE answers ADD COLUMN pcid text");
        }
        if(oldVersion < 16){
            db.execSQL("ALTER TABLE user ADD COLUMN rut text");
            db.execSQL("ALTER TABLE user ADD COLUMN serie_carnet text");
        }
        if(oldVersion < 17){
            // Created with the version 17 layout, which already includes formativa. That is why
            // video and podcast get formativa by ALTER in this step and cuestionario does not.
            db.execSQL("create table cuestionario(ctid integer primary key, ccid integer, cid text, data text, date text, downloading integer, filename text, " +
                    "image text, name text, percent text, pre_activities text, sent integer, " +
                    "update_ integer, tags text, has_cert integer, num_retries integer, curr_retry integer, porc_req integer, master integer, uid text," +
                    "poll integer, formativa integer, order_ integer);");
            db.execSQL("ALTER TABLE answers ADD COLUMN ccid text");
            db.execSQL("ALTER TABLE video ADD COLUMN formativa integer");
            db.execSQL("ALTER TABLE podcast ADD COLUMN formativa integer");
        }
        if(oldVersion < 18){
            // Guarded so that any SQLiteException, such as a duplicate column, is only logged and
            // the remaining steps still run. An unguarded step failing the same way would stop the
            // upgrade.
            try{
                db.execSQL("ALTER TABLE user ADD COLUMN has_notifications integer");
            }
            catch (SQLiteException e){
                Log.e("DB update Error", "column 'has_notifications' already exists");
            }
        }
        if(oldVersion < 19){
            db.execSQL("ALTER TABLE user ADD COLUMN phone text");
        }
        if(oldVersion < 20){
            // Created without description and post_name; step 36 adds both.
            db.execSQL("create table title(ttid integer primary key, cid text, downloading integer, filename text, image text, name text," +
                    "update_ integer, tags text, master integer, uid text, order_ integer);");
            db.execSQL(FILE_ACTIVITY_CREATE);
        }
        if(oldVersion < 21){
            db.execSQL("ALTER TABLE courses ADD COLUMN instancia_sence text");
        }
        if(oldVersion < 22){
            db.execSQL(ROUTES_CREATE);
            db.execSQL("ALTER TABLE courses ADD COLUMN ruta_formativa integer");
        }
        // Step 22 already creates routes, so a file below 22 reaches this block with the table
        // present. The CREATE then throws, the catch logs it and the upgrade carries on. Only a
        // file at exactly version 22 gets routes from this block.
        if(oldVersion < 23){
            try{
                db.execSQL(ROUTES_CREATE);
                Log.i("DEBUG","routes added");
            }
            catch (SQLiteException e){
                Log.e("DB update Error", "table 'routes' already exists");
            }
        }
        if(oldVersion < 24){
            db.execSQL("ALTER TABLE video ADD COLUMN has_feedback integer");
            db.execSQL("ALTER TABLE cuestionario ADD COLUMN has_feedback integer");
            db.execSQL("ALTER TABLE podcast ADD COLUMN has_feedback integer");
        }
        if(oldVersion < 25){
            db.execSQL("ALTER TABLE courses ADD COLUMN plazo_limite integer");
        }
        if(oldVersion < 26){
            // Dropping discards every stored file_activity row. The recreated table has the
            // current layout minus description and post_name, which step 36 adds.
            db.execSQL("DROP TABLE file_activity");
            db.execSQL("create table file_activity(fid integer primary key, fs3id integer, fs3cid integer, cid text," +
                    "downloading integer, filename text, downloads integer, url text, size integer, image text, name text," +
                    "update_ integer, tags text, master integer, uid text, order_ integer);");
        }
        if(oldVersion < 27){
            db.execSQL("ALTER TABLE courses ADD COLUMN plazo text");
        }
        if(oldVersion < 28){
            db.execSQL("ALTER TABLE user ADD COLUMN background_color text");
            db.execSQL("ALTER TABLE user ADD COLUMN foreground_color text");
        }
        if(oldVersion < 29){
            db.execSQL("ALTER TABLE courses ADD COLUMN image text");
        }
        if(oldVersion < 30){
            db.execSQL("ALTER TABLE courses ADD COLUMN cert_reprobada integer");
        }
        if(oldVersion < 31){
            db.execSQL("ALTER TABLE user ADD COLUMN instid integer");
        }
        if(oldVersion < 32){
            db.execSQL("ALTER TABLE video ADD COLUMN has_open_questions integer");
            db.execSQL("ALTER TABLE podcast ADD COLUMN has_open_questions integer");
            db.execSQL("ALTER TABLE cuestionario ADD COLUMN has_open_questions integer");
        }
        if(oldVersion < 33){
            db.execSQL("ALTER TABLE video ADD COLUMN evaluation integer");
            db.execSQL("ALTER TABLE podcast ADD COLUMN evaluation integer");
            db.execSQL("ALTER TABLE cuestionario ADD COLUMN evaluation integer");
        }
        if(oldVersion < 34){
            db.execSQL("ALTER TABLE video ADD COLUMN has_feedback_alumno integer");
            db.execSQL("ALTER TABLE podcast ADD COLUMN has_feedback_alumno integer");
            db.execSQL("ALTER TABLE cuestionario ADD COLUMN has_feedback_alumno integer");
        }
        if(oldVersion < 35){
            db.execSQL("ALTER TABLE user ADD COLUMN language text");
        }
        // title and file_activity exist on every path by this point: files below 20 got both in
        // step 20, and step 26 recreated file_activity without these two columns.
        if(oldVersion < 36){
            db.execSQL("ALTER TABLE video ADD COLUMN description text");
            db.execSQL("ALTER TABLE video ADD COLUMN post_name text");

            db.execSQL("ALTER TABLE cuestionario ADD COLUMN description text");
            db.execSQL("ALTER TABLE cuestionario ADD COLUMN post_name text");

            db.execSQL("ALTER TABLE podcast ADD COLUMN description text");
            db.execSQL("ALTER TABLE podcast ADD COLUMN post_name text");

            db.execSQL("ALTER TABLE title ADD COLUMN description text");
            db.execSQL("ALTER TABLE title ADD COLUMN post_name text");

            db.execSQL("ALTER TABLE file_activity ADD COLUMN description text");
            db.execSQL("ALTER TABLE file_activity ADD COLUMN post_name text");
        }
        // Last step. The next schema change goes after it with threshold 38, with DATABASE_VERSION
        // raised to match.
        if(oldVersion < 37){
            db.execSQL("ALTER TABLE video ADD COLUMN offline_views integer");
            db.execSQL("ALTER TABLE cuestionario ADD COLUMN offline_views integer");
            db.execSQL("ALTER TABLE podcast ADD COLUMN offline_views integer");
        }
    }
}
