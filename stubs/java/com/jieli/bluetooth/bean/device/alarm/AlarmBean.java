/* Stand-in for the JieLi vendor SDK (not served by any registry): only the members the project calls. */
package com.jieli.bluetooth.bean.device.alarm;

/** An alarm set on the device. */
public class AlarmBean {
    private final String name;

    public AlarmBean(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "AlarmBean{name='" + name + "'}";
    }
}
