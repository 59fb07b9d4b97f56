/* Stand-in for the JieLi vendor SDK (not served by any registry): only the members the project calls. */
package com.jieli.bluetooth.bean.command.file_op;

import com.jieli.bluetooth.bean.base.CommandBase;

/** Asks the device to delete its file of that name. */
public class DeleteFileByNameCmd extends CommandBase<DeleteFileByNameCmd.Param, DeleteFileByNameCmd.Param> {
    public DeleteFileByNameCmd(Param param) {
        super(48, param);
    }

    public static class Param {
        private final String filename;

        public Param(String filename) {
            this.filename = filename;
        }

        public String getFilename() {
            return filename;
        }
    }
}
