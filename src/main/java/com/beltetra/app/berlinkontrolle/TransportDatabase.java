/*
 * Reads the bundled "transportation.db" asset database and lists the stations of a named line,
 * resolving the name to a vehicle row, then to station ids in station_vehicle, then to station
 * rows with rowid as _id.
 */
package com.beltetra.app.berlinkontrolle;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.readystatesoftware.sqliteasset.SQLiteAssetHelper;

public class TransportDatabase extends SQLiteAssetHelper {
    public TransportDatabase(Context context) {
        super(context, "transportation.db", null, 1);
        setForcedUpgrade();
    }

    public Cursor queryStationsByVehicle(String lineName) {
        String query = "select *,rowid _id from station where _id in (select station_id from station_vehicle where vehicle_id=(select rowid _id from vehicle where name=?))";
        SQLiteDatabase db = getReadableDatabase();
        Cursor cursor = db.rawQuery(query, new String[]{lineName});
        // The cursor comes back on its first row, or past the end if nothing matches.
        cursor.moveToFirst();
        return cursor;
    }
}
