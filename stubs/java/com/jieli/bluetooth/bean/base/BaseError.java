/* Stand-in for the JieLi vendor SDK (not served by any registry): only the members the project calls. */
package com.jieli.bluetooth.bean.base;

import com.jieli.bluetooth.constant.ErrorCode;

public class BaseError {
    private final int code;
    private final int subCode;
    private final String message;

    public BaseError(int code) {
        this(code, code, ErrorCode.code2Msg(code));
    }

    public BaseError(int code, int subCode, String message) {
        this.code = code;
        this.subCode = subCode;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    /** The detailed code (the device's status for an answered command), else the code. */
    public int getSubCode() {
        return subCode;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "BaseError{code=" + code + ", message='" + message + "'}";
    }
}
