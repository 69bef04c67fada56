/*
 * Keeps SDK data in a local SQLite database through DatabaseHelper: a Logs table of campaign
 * events waiting to be sent, and an Animations table of campaigns saved as JSON with Base64 JPEG
 * copies of their images. Each public method opens a helper, works and closes it again. setContext
 * must run before the first call, since the helper is built from that context. flushAnimations
 * resends saved logs through ApiClient and empties Animations, while saved logs stay until
 * clearLogs.
 */
package com.pelrivia.sdk;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.util.Base64;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.google.gson.Gson;
import com.pelrivia.sdk.database.DatabaseHelper;
import com.pelrivia.sdk.interfaces.RefreshListener;
import com.pelrivia.sdk.json.model.log.CampaignLogs;
import com.pelrivia.sdk.json.model.log.Log;
import com.pelrivia.sdk.json.model.partner.Poi;
import com.pelrivia.sdk.json.model.transmitter.Campaign;
import com.pelrivia.sdk.json.model.transmitter.Transmitter;
import com.pelrivia.sdk.util.ApiConfig;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class CampaignStore {

  private static final CampaignStore instance;
  /**
   * Set by closeDatabase and setContext; it tells openDatabase to build a new helper rather than
   * reuse a closed one.
   */
  private boolean dbClosed;
  private DatabaseHelper dbHelper;
  private Context context;

  static {
    instance = new CampaignStore();
  }

  public static CampaignStore getInstance() {
    return instance;
  }

  private CampaignStore() {
  }

  private void openDatabase() {
    if (dbHelper == null || dbClosed) {
      dbHelper = new DatabaseHelper(context);
      dbClosed = false;
    }
  }

  private void closeDatabase() {
    if (dbHelper != null) {
      dbHelper.close();
    }
    dbClosed = true;
  }

  /**
   * The id must equal animationId. The caller must have opened the helper first.
   */
  private boolean hasLogs(int id) {
    Cursor cursor = dbHelper.getReadableDatabase()
        .rawQuery("SELECT * FROM Logs WHERE animationId = ?;", new String[]{String.valueOf(id)});
    boolean found = cursor.getCount() > 0;
    cursor.close();
    return found;
  }

  /**
   * Reads every row of Logs; an empty table yields an empty CampaignLogs, not null. Only the
   * cursor is closed here, and the database is left to the caller.
   */
  private CampaignLogs readLogs(SQLiteDatabase database) {
    Cursor cursor = database.rawQuery("SELECT * FROM Logs;", null);

    CampaignLogs campaignLogs = new CampaignLogs();

    if (cursor.moveToFirst()) {
      do {
        int animationId = cursor.getInt(cursor.getColumnIndex("animationId"));
        String action = cursor.getString(cursor.getColumnIndex("action"));
        String timestamp = cursor.getString(cursor.getColumnIndex("created"));

        String poiId = cursor.getString(cursor.getColumnIndex("poi_id"));
        String transmitterId = cursor.getString(cursor.getColumnIndex("transmitter_id"));

        Log log = new Log(animationId, action, timestamp, poiId, transmitterId);
        campaignLogs.addLog(log);

      } while (cursor.moveToNext());
    }
    cursor.close();
    return campaignLogs;
  }

  /**
   * Marking the helper closed makes the next open build a new helper with this context.
   */
  public void setContext(Context context) {
    this.context = context;
    dbClosed = true;
  }

  /**
   * Stamps every row with the same insert time, in local time as "yyyy-MM-dd HH:mm:ss", not the
   * time held in the log. A null POI or transmitter id leaves that column out of the row.
   */
  public void insertLogs(final CampaignLogs campaignLogs) {
    openDatabase();
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    Calendar calendar = Calendar.getInstance();
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    for (Log log : campaignLogs.getLogs()) {
      ContentValues values = new ContentValues();
      values.put("animationId", log.getCampaignId());
      values.put("created", simpleDateFormat.format(calendar.getTime()));
      values.put("action", log.getAction());
      if (log.getTransmitterId() != null) {
        values.put("transmitter_id", log.getTransmitterId());
      }
      if (log.getPoiId() != null) {
        values.put("poi_id", log.getPoiId());
      }
      db.insert("Logs", null, values);
    }
    db.close();
    closeDatabase();
  }

  /**
   * A non-empty uuid selects the iBeacon columns. Otherwise a non-empty namespace selects the
   * Eddystone columns. With neither, only the animation column is written. getCampaigns() must be
   * non-empty, and only its first entry gets banner, image and poi. Banner and image load after
   * the row is inserted, so each one rewrites the row when it arrives.
   */
  public void saveAnimation(final Transmitter transmitter) {
    openDatabase();
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    final ContentValues values = new ContentValues();
    if (transmitter.getUuid() != null && !transmitter.getUuid().isEmpty()) {
      values.put("transmitter_id", transmitter.getId());
      values.put("beaconUuid", transmitter.getUuid());
      values.put("beaconMinor", transmitter.getMinor());
      values.put("beaconMajor", transmitter.getMajor());
    } else if (transmitter.getNamespace() != null && !transmitter.getNamespace().isEmpty()) {
      values.put("beaconNamespace", transmitter.getNamespace());
      values.put("beaconInstance", transmitter.getInstance());
    }

    final Campaign campaign = transmitter.getCampaigns().get(0);
    Glide.with(context)
        .load(ApiConfig.BASE_URL + campaign.getBanner())
        .asBitmap()
        .into(new SimpleTarget<Bitmap>() {
          @Override
          public void onResourceReady(Bitmap bitmap, GlideAnimation anim) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            // JPEG at quality 30, Base64-encoded and stored on the campaign object itself, so the
            // next JSON write of the list carries it.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 30, stream);
            byte[] byteArray = stream.toByteArray();
            campaign.setBannerOffline(Base64.encodeToString(byteArray, Base64.DEFAULT));
            updateAnimation(values, transmitter);
          }
        });

    Glide.with(context)
        .load(ApiConfig.BASE_URL + campaign.getImage())
        .asBitmap()
        .into(new SimpleTarget<Bitmap>() {
          @Override
          public void onResourceReady(Bitmap bitmap, GlideAnimation anim) {
            ByteArrayOutputStream stream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 30, stream);
            byte[] byteArray = stream.toByteArray();
            campaign.setImageOffline(Base64.encodeToString(byteArray, Base64.DEFAULT));
            updateAnimation(values, transmitter);
          }
        });

    if (transmitter.getPoi() != null && transmitter.getPoi().size() > 0) {
      // Set before the JSON is built for the insert, so the saved campaign carries the
      // transmitter's first POI.
      campaign.setPoi(transmitter.getPoi().get(0));
    }

    values.put("animation", new Gson().toJson((ArrayList<Campaign>) transmitter.getCampaigns()).getBytes());

    // The row id from insert is kept in values, and updateAnimation writes only once it is there;
    // insert returns -1 when it fails.
    values.put("id", db.insert("Animations", null, values));
    closeDatabase();
  }

  /**
   * Writes the campaigns again into the row saveAnimation inserted, which holds its id once
   * inserted; an image that arrives before the insert is already in it. A row deleted meanwhile
   * stays deleted.
   */
  private void updateAnimation(ContentValues values, Transmitter transmitter) {
    if (values.containsKey("id")) {
      values.put("animation", new Gson().toJson((ArrayList<Campaign>) transmitter.getCampaigns()).getBytes());
      openDatabase();
      dbHelper.getWritableDatabase().update("Animations", values, "id = ?", new String[]{values.getAsString("id")});
      closeDatabase();
    }
  }

  /**
   * CampaignLogger calls this when a resend succeeds; it removes every row of Logs.
   */
  public void clearLogs() {
    openDatabase();
    SQLiteDatabase db = dbHelper.getWritableDatabase();
    db.delete("Logs", null, null);
    db.close();
    closeDatabase();
  }

  /**
   * Saved logs are sent only when at least one exists, with the given listener to hear the result.
   * Animations is emptied in either case, while Logs is left for the listener to clear.
   */
  public void flushAnimations(final RefreshListener refreshListener) {
    openDatabase();
    SQLiteDatabase db = dbHelper.getReadableDatabase();
    CampaignLogs logs = readLogs(db);
    if (logs != null && logs.getLogs().size() > 0) {
      ApiClient.getInstance().sendLogs(null, refreshListener, logs);
    }
    db = dbHelper.getWritableDatabase();
    db.delete("Animations", null, null);
    db.close();
    closeDatabase();
  }

  /**
   * Saves a transmitter's campaigns only when the POI has backgroundFetch equal to 1 and no log
   * exists yet for the first campaign's id. The transmitter must have at least one campaign.
   */
  public void cacheOfflineAnimation(Poi poi, Transmitter transmitter) {
    if (poi.getBackgroundFetch() == 1) {
      openDatabase();
      SQLiteDatabase db = dbHelper.getReadableDatabase();
      if (!hasLogs(transmitter.getCampaigns().get(0).getId())) {
        db = dbHelper.getWritableDatabase();
        // saveAnimation reuses the helper, which is still open here, and closes it itself before
        // the closes below run.
        saveAnimation(transmitter);
      }
      db.close();
      closeDatabase();
    }
  }
}
