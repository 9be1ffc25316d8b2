package com.minolin.usbwebcamera.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.minolin.usbwebcamera.core.model.CameraInfo;
import com.minolin.usbwebcamera.dao.helper.CameraDatabaseHelper;

import java.sql.SQLException;

/**
 * Stores and reads the camera records of type {@link CameraInfo}
 * in a SQLite database.
 */
public class CameraDao {

    private SQLiteDatabase database;
    private CameraDatabaseHelper dbHelper;
    private String[] columns = {
            CameraDatabaseHelper.COLUMN_ID,
            CameraDatabaseHelper.COLUMN_DEVICE_ID,
            CameraDatabaseHelper.COLUMN_WIDTH,
            CameraDatabaseHelper.COLUMN_HEIGHT,
            CameraDatabaseHelper.COLUMN_FORMAT };

    /**
     * Initialize the camera dao to work with.
     *
     * @param context Basic application context.
     */
    public CameraDao(Context context) {
        dbHelper = new CameraDatabaseHelper(context);
    }

    /**
     * Convert a SQLite cursor obtained from the database to a camera object.
     *
     * @param cursor The cursor with the data.
     * @return A {@link CameraInfo} object with the data.
     */
    private CameraInfo cursorToCamera(Cursor cursor) {
        int id = cursor.getInt(0);
        String deviceId = cursor.getString(1);
        int width = cursor.getInt(2);
        int height = cursor.getInt(3);
        int format = cursor.getInt(4);

        CameraInfo camera = new CameraInfo();
        camera.setId(id);
        camera.setDeviceId(deviceId);
        camera.setWidth(width);
        camera.setHeight(height);
        camera.setFormat(format);

        return camera;
    }

    /**
     * Convert a camera object into a content values to save it into the database.
     *
     * @param camera The camera object to convert.
     * @return The converted values.
     */
    private ContentValues toContentValues(CameraInfo camera) {
        ContentValues values = new ContentValues();

        // The id is never written, so insert leaves it to AUTOINCREMENT and update keeps the
        // existing key.
        values.put(CameraDatabaseHelper.COLUMN_DEVICE_ID, camera.getDeviceId());
        values.put(CameraDatabaseHelper.COLUMN_WIDTH, camera.getWidth());
        values.put(CameraDatabaseHelper.COLUMN_HEIGHT, camera.getHeight());
        values.put(CameraDatabaseHelper.COLUMN_FORMAT, camera.getFormat());

        return values;
    }

    /**
     * Inserts a camera record into the database.
     *
     * @param camera The camera object to save.
     * @return The row id of the record inserted.
     */
    public long insertCamera(CameraInfo camera) {
        // Needs open() first, since database stays null until then. A null device id fails the NOT
        // NULL constraint, and insert then returns -1.
        return database.insert(
                CameraDatabaseHelper.TABLE_CAMERA, null, toContentValues(camera));
    }

    /**
     * Finds a camera record from its device id.
     *
     * @param deviceId The id to search for.
     * @return The camera object found or null if it was not found.
     * @throws SQLException If more than one rows were returned by the query.
     */
    public CameraInfo findByDeviceId(String deviceId) throws SQLException {
        // Generates the query
        String selection = CameraDatabaseHelper.COLUMN_DEVICE_ID + "=?";
        // The device id is bound as an argument, so its text is never parsed as SQL.
        String[] selectionArguments = { deviceId };

        // Execute the query against the database
        Cursor cursor = database.query(
                CameraDatabaseHelper.TABLE_CAMERA, columns, selection, selectionArguments, null, null, null);

        try {
            // If more than one row were returned, throw an error
            if (cursor.getCount() > 1) {
                // The schema does not make device_id unique, so inserting the same device twice
                // ends up here on the next lookup.
                throw new SQLException("More than one row were returned.");
            }

            // Convert cursor to camera object
            if (cursor.moveToFirst()) {
                return cursorToCamera(cursor);
            } else {
                return null;
            }
        } finally {
            cursor.close();
        }
    }

    /**
     * Opens a writable connection with the database.
     */
    public void open() throws SQLException {
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Close the writable connection with the database.
     */
    public void close() {
        // After closing, open() must be called again before any other method here.
        database.close();
    }

    /**
     * Update all columns of the camera object passed as a parameter.
     *
     * @param camera The camera object to update.
     */
    public void updateCamera(CameraInfo camera) {
        // Matches on id alone and overwrites all four data columns with the values held by camera.
        database.update(
                CameraDatabaseHelper.TABLE_CAMERA,
                toContentValues(camera),
                CameraDatabaseHelper.COLUMN_ID + "='" + camera.getId() + "'",
                null);
    }

}
