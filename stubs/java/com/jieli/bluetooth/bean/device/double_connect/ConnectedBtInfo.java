/* Stand-in for the JieLi vendor SDK (not served by any registry): only the members the project calls. */
package com.jieli.bluetooth.bean.device.double_connect;

/** Phones connected to the device (no member is called by the project). */
public class ConnectedBtInfo {
}
