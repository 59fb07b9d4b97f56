/* Stand-in for the JieLi vendor SDK (not served by any registry): only the members the project calls. */
package com.jieli.bluetooth.bean.device.alarm;

/** An alarm set on the device (no member is called by the project). */
public class AlarmBean {
}
