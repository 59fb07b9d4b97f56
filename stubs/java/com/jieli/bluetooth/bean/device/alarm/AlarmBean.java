/* Stand-in for the JieLi vendor SDK (not served by any registry): only the members the project calls. */
package com.jieli.bluetooth.bean.device.alarm;

/** An alarm set on the device (the project only logs it). */
public class AlarmBean {
    private final int index;
    private final String name;

    public AlarmBean(int index, String name) {
        this.index = index;
        this.name = name;
    }

    @Override
    public String toString() {
        return "AlarmBean{index=" + index + ", name='" + name + "'}";
    }
}
