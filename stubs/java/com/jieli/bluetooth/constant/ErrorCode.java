/* Stand-in for the JieLi vendor SDK (not served by any registry): only the members the project calls. */
package com.jieli.bluetooth.constant;

/** Error codes the stand-in reports. */
public class ErrorCode {
    public static final int ERR_DEVICE_NOT_CONNECTED = 12289;
    public static final int ERR_PARAMETER = 12290;
    public static final int ERR_NOT_SUPPORTED = 12291;
    public static final int ERR_BUSY = 12305;

    public static String code2Msg(int code) {
        switch (code) {
            case 0: return "success";
            case ERR_DEVICE_NOT_CONNECTED: return "device not connected";
            case ERR_PARAMETER: return "bad parameter";
            case ERR_NOT_SUPPORTED: return "not supported by the device";
            case ERR_BUSY: return "busy";
            default: return "error " + code;
        }
    }
}
