/* Stand-in for the JieLi vendor SDK (not served by any registry): only the members the project calls. */
package com.jieli.bluetooth.bean.command.tws;

import com.jieli.bluetooth.bean.base.CommandBase;
import com.jieli.bluetooth.bean.parameter.NotifyAdvInfoParam;

public class NotifyAdvInfoCmd extends CommandBase<NotifyAdvInfoParam, Object> {
    public NotifyAdvInfoCmd(NotifyAdvInfoParam param) {
        super(194, param);
    }
}
