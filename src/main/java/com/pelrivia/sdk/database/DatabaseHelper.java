/*
 * Opens the SDK's SQLite file through SQLiteOpenHelper. The helper calls onCreate on first open to
 * build the Logs and Animations tables, and calls onUpgrade when DATABASE_VERSION is higher than
 * the version stored in the file.
 */
package com.pelrivia.sdk.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SDK's offline store: campaign logs waiting to be sent, and campaigns cached for transmitters
 * of POIs with background fetch.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "pelrivia_sdk.db";
    /**
     * Raising this number makes the next open run onUpgrade, which wipes both tables.
     */
    private static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE Logs (id INTEGER PRIMARY KEY AUTOINCREMENT, animationId INTEGER, "
                + "action TEXT, created TEXT, poi_id TEXT, transmitter_id TEXT)");
        db.execSQL("CREATE TABLE Animations (id INTEGER PRIMARY KEY AUTOINCREMENT, transmitter_id TEXT, "
                + "beaconUuid TEXT, beaconMajor INTEGER, beaconMinor INTEGER, beaconNamespace TEXT, "
                + "beaconInstance TEXT, animation BLOB)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrades keep no rows: both tables are dropped and rebuilt empty, so unsent logs and
        // cached animations are lost.
        db.execSQL("DROP TABLE IF EXISTS Logs");
        db.execSQL("DROP TABLE IF EXISTS Animations");
        onCreate(db);
    }
}
