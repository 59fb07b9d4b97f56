/* Stand-in for the JieLi vendor SDK (not served by any registry): only the members the project calls. */
package com.jieli.bluetooth.bean.file.op;

import android.bluetooth.BluetoothDevice;

import com.jieli.filebrowse.bean.FileStruct;

public class DeleteFileByClusterParam extends DeleteFileParam {
    private final FileStruct[] fileStructs;

    public DeleteFileByClusterParam(BluetoothDevice device, FileStruct... fileStructs) {
        super(device, 0);
        this.fileStructs = fileStructs;
    }

    public FileStruct[] getFileStructs() {
        return fileStructs;
    }
}
