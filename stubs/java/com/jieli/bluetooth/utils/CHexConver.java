/* Stand-in for the JieLi vendor SDK (not served by any registry): only the members the project calls. */
package com.jieli.bluetooth.utils;

public class CHexConver {
    public static int byteToInt(byte b) {
        return b & 0xFF;
    }
}
