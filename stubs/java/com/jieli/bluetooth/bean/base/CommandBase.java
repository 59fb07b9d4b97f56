/* Stand-in for the JieLi vendor SDK (not served by any registry): only the members the project calls. */
package com.jieli.bluetooth.bean.base;

/** An RCSP command: id, parameter and the status the device answered with. */
public class CommandBase<P, R> {
    private final int id;
    private final P param;
    private int status = -1;

    public CommandBase(int id, P param) {
        this.id = id;
        this.param = param;
    }

    public int getId() {
        return id;
    }

    public P getParam() {
        return param;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
