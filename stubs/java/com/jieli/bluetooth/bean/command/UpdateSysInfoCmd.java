/* Stand-in for the JieLi vendor SDK (not served by any registry): only the members the project calls. */
package com.jieli.bluetooth.bean.command;

import com.jieli.bluetooth.bean.base.CommandBase;
import com.jieli.bluetooth.bean.parameter.UpdateSysInfoParam;

public class UpdateSysInfoCmd extends CommandBase<UpdateSysInfoParam, Object> {
    public UpdateSysInfoCmd(UpdateSysInfoParam param) {
        super(9, param);
    }
}
