/*
 * Room implementation of DeviceDao over the devices table. Each read acquires a pooled
 * RoomSQLiteQuery, maps every cursor row onto a new Device column by column, then closes the
 * cursor and releases the statement in finally. Each write goes through one of three adapters that
 * holds a single SQL statement and binds a Device to it, and every write runs in its own
 * transaction on the shared database.
 */
package com.evnevex.breather.database;

import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;

import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class DeviceDaoImpl implements DeviceDao {
    private final RoomDatabase database;
    private final EntityDeletionOrUpdateAdapter<Device> deletionAdapter;
    private final EntityInsertionAdapter<Device> insertionAdapter;
    private final EntityDeletionOrUpdateAdapter<Device> updateAdapter;

    /**
     * The adapters are built once here, and each DAO call reuses them.
     */
    public DeviceDaoImpl(RoomDatabase database) {
        this.database = database;
        this.insertionAdapter = new DeviceInsertionAdapter(this, database);
        this.deletionAdapter = new DeviceDeletionAdapter(this, database);
        this.updateAdapter = new DeviceUpdateAdapter(this, database);
    }

    @Override
    public Device findByAddress(String address) {
        Device _result;
        // LIKE compares ASCII letters without regard to case and treats % and _ in the argument as
        // wildcards. LIMIT 1 keeps at most one row, so when several match, the result is whichever
        // row SQLite yields first.
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM devices WHERE address LIKE ? LIMIT 1", 1);
        // A null address binds NULL, and LIKE against NULL is never true, so the call returns
        // null.
        if (address == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, address);
        }
        Cursor _cursor = this.database.query(_statement);
        try {
            // Column indexes are looked up by name once. A missing column throws
            // IllegalArgumentException before any row is read.
            int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
            int _cursorIndexOfAddress = _cursor.getColumnIndexOrThrow("address");
            int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
            int _cursorIndexOfRemain = _cursor.getColumnIndexOrThrow("remain");
            int _cursorIndexOfTemp = _cursor.getColumnIndexOrThrow("temp");
            int _cursorIndexOfDirection = _cursor.getColumnIndexOrThrow("direction");
            int _cursorIndexOfBattLife = _cursor.getColumnIndexOrThrow("batt_life");
            int _cursorIndexOfLastSync = _cursor.getColumnIndexOrThrow("last_sync");
            int _cursorIndexOfLastIndex = _cursor.getColumnIndexOrThrow("last_index");
            int _cursorIndexOfPacketCount = _cursor.getColumnIndexOrThrow("packet_count");
            // An empty cursor makes the method return null rather than a blank Device.
            if (_cursor.moveToFirst()) {
                Device _tmpResult = new Device();
                _tmpResult.setUid(_cursor.getInt(_cursorIndexOfUid));
                _tmpResult.address = _cursor.getString(_cursorIndexOfAddress);
                _tmpResult.name = _cursor.getString(_cursorIndexOfName);
                _tmpResult.remain = _cursor.getDouble(_cursorIndexOfRemain);
                _tmpResult.temp = _cursor.getDouble(_cursorIndexOfTemp);
                _tmpResult.direction = _cursor.getInt(_cursorIndexOfDirection);
                _tmpResult.battLife = _cursor.getInt(_cursorIndexOfBattLife);
                _tmpResult.lastSync = _cursor.getLong(_cursorIndexOfLastSync);
                _tmpResult.lastIndex = _cursor.getInt(_cursorIndexOfLastIndex);
                _tmpResult.packetCount = _cursor.getInt(_cursorIndexOfPacketCount);
                _result = _tmpResult;
            } else {
                _result = null;
            }
            return _result;
        } finally {
            // Releasing returns the statement to a shared pool, so it must not be used afterwards.
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public void delete(Device device) {
        // Each write runs in its own transaction. Calling setTransactionSuccessful() marks it
        // successful, so a thrown error before that point rolls it back in endTransaction().
        this.database.beginTransaction();
        try {
            // Deletes the row whose uid equals device.getUid(). If no row has that uid, nothing
            // changes and no error is raised.
            this.deletionAdapter.handle(device);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void insert(Device device) {
        this.database.beginTransaction();
        try {
            // A uid of 0 lets SQLite pick a new one, and this method does not report the chosen
            // uid. An address or uid already stored aborts the insert, and the transaction rolls
            // back.
            this.insertionAdapter.insert(device);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public void update(Device device) {
        this.database.beginTransaction();
        try {
            // Matches on uid, so a device never read back from the table (uid still 0) updates no
            // row. Changing address to one another row holds aborts the update.
            this.updateAdapter.handle(device);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
    }

    @Override
    public List<Device> getAll() {
        RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire("SELECT * FROM devices", 0);
        Cursor _cursor = this.database.query(_statement);
        try {
            int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
            int _cursorIndexOfAddress = _cursor.getColumnIndexOrThrow("address");
            int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
            int _cursorIndexOfRemain = _cursor.getColumnIndexOrThrow("remain");
            int _cursorIndexOfTemp = _cursor.getColumnIndexOrThrow("temp");
            int _cursorIndexOfDirection = _cursor.getColumnIndexOrThrow("direction");
            int _cursorIndexOfBattLife = _cursor.getColumnIndexOrThrow("batt_life");
            int _cursorIndexOfLastSync = _cursor.getColumnIndexOrThrow("last_sync");
            int _cursorIndexOfLastIndex = _cursor.getColumnIndexOrThrow("last_index");
            int _cursorIndexOfPacketCount = _cursor.getColumnIndexOrThrow("packet_count");
            // Sized from the row count; an empty table gives an empty list, not null.
            List<Device> _result = new ArrayList<>(_cursor.getCount());
            // The cursor starts before the first row, so moveToNext visits each row once.
            while (_cursor.moveToNext()) {
                Device _item = new Device();
                _item.setUid(_cursor.getInt(_cursorIndexOfUid));
                _item.address = _cursor.getString(_cursorIndexOfAddress);
                _item.name = _cursor.getString(_cursorIndexOfName);
                _item.remain = _cursor.getDouble(_cursorIndexOfRemain);
                _item.temp = _cursor.getDouble(_cursorIndexOfTemp);
                _item.direction = _cursor.getInt(_cursorIndexOfDirection);
                _item.battLife = _cursor.getInt(_cursorIndexOfBattLife);
                _item.lastSync = _cursor.getLong(_cursorIndexOfLastSync);
                _item.lastIndex = _cursor.getInt(_cursorIndexOfLastIndex);
                _item.packetCount = _cursor.getInt(_cursorIndexOfPacketCount);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
