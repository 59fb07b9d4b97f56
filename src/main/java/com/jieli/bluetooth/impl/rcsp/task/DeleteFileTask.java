/*
 * Deletes files on a device by one of two paths chosen by param.getWay(): a list of file
 * structures through the shared FileBrowseManager, or a file name through one RCSP command. start
 * checks the device is ready, marks file work active and reports start, then runs the chosen path.
 * Completion clears the work flag and reports stop; failure clears it and reports an error
 * instead. Per-file outcomes reach the FileDeleteListener as they arrive, and the list path also
 * reports percent progress. Cancelling is refused.
 */
package com.jieli.bluetooth.impl.rcsp.task;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth.bean.base.BaseError;
import com.jieli.bluetooth.bean.command.file_op.DeleteFileByNameCmd;
import com.jieli.bluetooth.bean.file.op.DeleteFileByClusterParam;
import com.jieli.bluetooth.bean.file.op.DeleteFileByNameParam;
import com.jieli.bluetooth.bean.file.op.DeleteFileParam;
import com.jieli.bluetooth.constant.ErrorCode;
import com.jieli.bluetooth.impl.rcsp.RcspOpImpl;
import com.jieli.bluetooth.interfaces.rcsp.callback.BooleanRcspActionCallback;
import com.jieli.bluetooth.interfaces.rcsp.callback.OnRcspActionCallback;
import com.jieli.bluetooth.interfaces.rcsp.callback.OnTaskStateListener;
import com.jieli.bluetooth.utils.CommonUtil;
import com.jieli.bluetooth.utils.JL_Log;
import com.jieli.filebrowse.bean.FileStruct;

import java.util.Arrays;
import java.util.List;

import unnamed.FileBrowseManager;
import unnamed.FileDeleteListener;

public class DeleteFileTask extends TaskBase {

    private final DeleteFileParam param;
    private final FileDeleteListener callback;
    /**
     * Files deleted so far on the list path; reset before each run and used for progress and the
     * final log.
     */
    private int successCount = 0;

    public DeleteFileTask(RcspOpImpl rcspOp, DeleteFileParam param, FileDeleteListener callback, OnTaskStateListener taskStateListener) {
        super(rcspOp, taskStateListener);
        this.param = param;
        this.callback = callback;
    }

    @Override
    public BluetoothDevice getDevice() {
        return param.getDevice();
    }

    @Override
    public int start() {
        int ret = checkDeviceIsReady();
        // On a not-ready device the code is returned before beginWork, so neither start nor stop
        // is reported.
        if (ret != 0) return ret;
        beginWork();
        startDelete();
        return 0;
    }

    @Override
    public int cancel(int reason) {
        JL_Log.i(tag, "cancel", "Not support. reason = " + reason);
        // Always refuses with 4118, so a started deletion runs to its end.
        return 4118;
    }

    private void startDelete() {
        switch (param.getWay()) {
            case 0: {
                // Way 0 requires a DeleteFileByClusterParam and way 1 a DeleteFileByNameParam;
                // otherwise the cast throws.
                List<FileStruct> structs = Arrays.asList(((DeleteFileByClusterParam) param).getFileStructs());
                if (structs.isEmpty()) {
                    // An empty list fails before anything is sent, after start was already
                    // reported.
                    onFailed("deleteFileByCluster", 4097, "File is empty.");
                    return;
                }
                successCount = 0;
                int ret = FileBrowseManager.getInstance().deleteFiles(structs, new FileDeleteListener() {
                    @Override
                    public void onSuccess(FileStruct file) {
                        successCount++;
                        // Integer percent of successes: with 3 files, the 2nd success gives 200 /
                        // 3 = 66. Failures do not advance it, so progress ends below 100 when any
                        // file fails.
                        int itemProgress = (successCount * 100) / structs.size();
                        callbackProgress(itemProgress);
                        if (callback != null) {
                            callback.onSuccess(file);
                        }
                    }

                    @Override
                    public void onError(int errorCode, FileStruct failFile) {
                        if (callback != null) {
                            callback.onError(errorCode, failFile);
                        }
                    }

                    @Override
                    public void onFinish() {
                        // The failed count is total minus successes, so every file not reported as
                        // a success counts as failed.
                        JL_Log.i(tag, "deleteFileByCluster", CommonUtil.formatString("onFinish : success = %d, failed = %d", successCount, structs.size() - successCount));
                        if (callback != null) {
                            callback.onFinish();
                        }
                        // Work ends once in onFinish, not per file.
                        finishWork();
                    }
                });
                if (ret != 0) {
                    onFailed("deleteFileByCluster", ret);
                }
            }
            break;
            case 1: {
                DeleteFileByNameParam byNameParam = (DeleteFileByNameParam) param;
                rcspOp.sendRcspCommand(getDevice(), new DeleteFileByNameCmd(new DeleteFileByNameCmd.Param(byNameParam.getFilename())), new BooleanRcspActionCallback("deleteFileByName", new OnRcspActionCallback<Boolean>() {
                    @Override
                    public void onSuccess(BluetoothDevice device, Boolean message) {
                        if (callback != null) {
                            callback.onFinish();
                        }
                        finishWork();
                    }

                    @Override
                    public void onError(BluetoothDevice device, BaseError error) {
                        if (callback != null) {
                            // The sub-code goes out with a null file and is then followed by
                            // onFinish, the same order the list path uses.
                            callback.onError(error.getSubCode(), null);
                            callback.onFinish();
                        }
                        onFailed("deleteFileByName", error.getSubCode(), error.getMessage());
                    }
                }));
            }
            break;
            default: {
                // Any other way fails at once with 4118 after start was reported.
                onFailed("startDeleteFile", 4118, "Unsupported Feature. way = " + param.getWay());
            }
            break;
        }
    }

    private void beginWork() {
        // The device is marked busy with file work before the start event goes out.
        setFileWorkState(getDevice(), true);
        callbackStart();
    }

    private void finishWork() {
        setFileWorkState(getDevice(), false);
        callbackStop();
    }


    public void onFailed(String funName, int errorCode) {
        onFailed(funName, errorCode, ErrorCode.code2Msg(errorCode));
    }

    public void onFailed(String funName, int errorCode, String errorMsg) {
        JL_Log.w(tag, "onFailed", CommonUtil.formatString("%s : code = %d, %s.", funName, errorCode, errorMsg));
        // Clears the work flag like finishWork, but reports an error instead of stop.
        setFileWorkState(getDevice(), false);
        callbackError(errorCode, errorMsg);
    }
}
