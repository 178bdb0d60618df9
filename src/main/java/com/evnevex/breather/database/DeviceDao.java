/*
 * Device storage operations on the devices table, implemented by DeviceDaoImpl.
 */
package com.evnevex.breather.database;

import java.util.List;

public interface DeviceDao {
    void delete(Device device);

    List<Device> getAll();

    void insert(Device device);

    Device findByAddress(String address);

    void update(Device device);
}
