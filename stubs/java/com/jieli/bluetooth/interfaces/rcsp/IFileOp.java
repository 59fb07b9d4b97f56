/* Stand-in for the JieLi vendor SDK (not served by any registry): only the members the project calls. */
package com.jieli.bluetooth.interfaces.rcsp;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth.bean.file.BrowseResult;
import com.jieli.bluetooth.bean.file.op.CreateFileParam;
import com.jieli.bluetooth.bean.file.op.DeleteFileParam;
import com.jieli.bluetooth.bean.file.op.ReadFileParam;
import com.jieli.bluetooth.interfaces.rcsp.callback.OnFlowStateCallback;
import com.jieli.bluetooth.interfaces.rcsp.callback.OnRcspActionCallback;
import com.jieli.bluetooth.interfaces.rcsp.callback.OnTaskStateListener;
import com.jieli.filebrowse.bean.Folder;
import com.jieli.filebrowse.bean.RegFile;
import com.jieli.filebrowse.bean.SDCardBean;

import java.util.List;

import unnamed.FileDeleteListener;

/** File operations on a device's storage. */
public interface IFileOp {
    boolean isFileOperating(BluetoothDevice device);

    void listFiles(BluetoothDevice device, Folder folder, int start, int fileTypes, OnFlowStateCallback<BrowseResult> callback);

    void formatStorage(SDCardBean storage, OnFlowStateCallback<Integer> callback);

    List<SDCardBean> getOnlineStorage();

    Folder getCurrentFolder(SDCardBean storage);

    void readBigFile(ReadFileParam param, OnTaskStateListener listener);

    void createBigFile(CreateFileParam param, OnTaskStateListener listener);

    boolean isFileTransferring(BluetoothDevice device);

    void cancelBigFileTransfer(BluetoothDevice device, int reason, OnRcspActionCallback<Boolean> callback);

    void deleteFile(DeleteFileParam param, FileDeleteListener callback);

    void playMusic(BluetoothDevice device, RegFile regFile, OnRcspActionCallback<Boolean> callback);

    void destroy();
}
