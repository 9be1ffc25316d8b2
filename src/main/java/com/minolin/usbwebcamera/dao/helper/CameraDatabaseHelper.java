package com.minolin.usbwebcamera.dao.helper;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Manages the automatic creations of the database and its cameras table.
 *
 * <p>
 *     Also, manages the upgrades, that simply create the table
 *     if it does not exist.
 * </p>
 */
public class CameraDatabaseHelper extends SQLiteOpenHelper {

    public static final String TABLE_CAMERA = "camera";
    public static final String COLUMN_ID = "id";
    public static final String COLUMN_DEVICE_ID = "device_id";
    public static final String COLUMN_WIDTH = "width";
    public static final String COLUMN_HEIGHT = "height";
    public static final String COLUMN_FORMAT = "format";
    private static final String DATABASE_NAME = "com.minolin.usbwebcamera_db";
    private static final int DATABASE_VERSION = 1;
    /**
     * IF NOT EXISTS lets this run on every open and upgrade without failing when the table is
     * already there.
     */
    private static final String DATABASE_CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE_CAMERA + " ("
            + COLUMN_ID + " integer PRIMARY KEY AUTOINCREMENT,"
            + COLUMN_DEVICE_ID + " text NOT NULL, "
            + COLUMN_WIDTH + " integer, "
            + COLUMN_HEIGHT + " integer, "
            + COLUMN_FORMAT + " integer)";

    /**
     * Creates the helper for the application database.
     *
     * @param context Basic application context.
     */
    public CameraDatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onOpen(SQLiteDatabase database) {
        // Runs on every open, so a dropped table is recreated even when the version has not
        // changed.
        database.execSQL(DATABASE_CREATE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // Upgrades keep existing rows; the schema is never altered, only a missing table created.
        database.execSQL(DATABASE_CREATE);
        onCreate(database);
    }

}
