/* Stand-in for the JieLi vendor SDK (not served by any registry): only the members the project calls. */
package com.jieli.bluetooth.bean.device.alarm;

/** Which bell to play as a preview. */
public class AuditionParam {
    private int type;
    private int dev;
    private int cluster;
    private String name;

    public int getType() { return type; }

    public void setType(int type) { this.type = type; }

    public int getDev() { return dev; }

    public void setDev(int dev) { this.dev = dev; }

    public int getCluster() { return cluster; }

    public void setCluster(int cluster) { this.cluster = cluster; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }
}
