/*
 * Row object for the devices table; the DAO code reads and writes its fields directly, and reaches
 * uid only through the getter and setter.
 */
package com.evnevex.breather.database;

public class Device {
    public String address;
    public int battLife;
    public int direction;
    private int uid;
    public long lastSync;
    public int lastIndex;
    public String name;
    public int packetCount;
    public double remain;
    public double temp;

    public int getUid() {
        return this.uid;
    }

    public void setUid(int uid) {
        this.uid = uid;
    }
}
