/*
 * Adapts the shared FileBrowseManager and RCSP tasks into per-request callbacks for browsing
 * folders, formatting storage, playing a file, and reading, creating or deleting large files. A
 * single listener registered with the manager routes browse batches into the pending BrowseParam
 * and play results into the pending play callback. At most one browse, one play request and one
 * running task are admitted at a time; a second request is rejected through its own callback with
 * code 12305. destroy cancels the task, drops pending state, unregisters the listener and clears
 * the singleton, so the next instance call builds a new object.
 */
package com.jieli.bluetooth.impl.rcsp.file;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth.bean.base.BaseError;
import com.jieli.bluetooth.bean.file.BrowseResult;
import com.jieli.bluetooth.bean.file.op.CreateFileParam;
import com.jieli.bluetooth.bean.file.op.DeleteFileParam;
import com.jieli.bluetooth.bean.file.op.ReadFileParam;
import com.jieli.bluetooth.constant.ErrorCode;
import com.jieli.bluetooth.impl.rcsp.BaseFunction;
import com.jieli.bluetooth.impl.rcsp.RcspOpImpl;
import com.jieli.bluetooth.impl.rcsp.task.CreateFileTask;
import com.jieli.bluetooth.impl.rcsp.task.DeleteFileTask;
import com.jieli.bluetooth.impl.rcsp.task.ReadFileTask;
import com.jieli.bluetooth.impl.rcsp.task.TaskBase;
import com.jieli.bluetooth.interfaces.rcsp.IFileOp;
import com.jieli.bluetooth.interfaces.rcsp.callback.OnFlowStateCallback;
import com.jieli.bluetooth.interfaces.rcsp.callback.OnRcspActionCallback;
import com.jieli.bluetooth.interfaces.rcsp.callback.OnTaskStateListener;
import com.jieli.bluetooth.utils.CommonUtil;
import com.jieli.bluetooth.utils.JL_Log;
import com.jieli.filebrowse.bean.FileStruct;
import com.jieli.filebrowse.bean.Folder;
import com.jieli.filebrowse.bean.RegFile;
import com.jieli.filebrowse.bean.SDCardBean;

import java.util.ArrayList;
import java.util.List;

import unnamed.FileBrowseListener;
import unnamed.FileBrowseManager;
import unnamed.FileDeleteListener;
import unnamed.FormatStorageListener;

/**
 * 文件操作实现
 *
 */
public class FileOpImpl extends BaseFunction implements IFileOp {

    /**
     * Double-checked singleton; volatile so a thread that sees a non-null reference also sees a
     * fully constructed object. destroy resets it to null.
     */
    private static volatile FileOpImpl sInstance;
    /**
     * Pending browse request; while non-null, further listFiles calls are rejected. Received files
     * accumulate in it until the read stops or fails.
     */
    private BrowseParam browseParam;
    /**
     * Last started read, create or delete task. It stays here after it ends, so the guards test
     * isRun rather than null.
     */
    private TaskBase task = null;
    /**
     * Pending playMusic callback; while non-null, further play requests are rejected until
     * OnFlayCallback or a failed start releases it.
     */
    private OnRcspActionCallback<Boolean> playCallback;
    private final FileBrowseManager fileManager;
    /**
     * Registered once in the constructor and receives every event of the shared manager, so each
     * handler reads the current pending state and ignores events when nothing is waiting.
     */
    private final FileBrowseListener fileReadListener = new FileBrowseListener() {
                @Override
                public void onFileReceiver(List<FileStruct> files) {
                    // Reads the field once into a local, so the null check and the later use see
                    // the same object.
                    BrowseParam param = browseParam;
                    if (param == null) return;
                    // Batches are only appended here; the caller gets them all at once in
                    // onFileReadStop.
                    param.getFiles().addAll(files);
                }

                @Override
                public void onFileReadFailed(int errorCode) {
                    BrowseParam param = browseParam;
                    if (param == null) return;
                    // Callback and device are taken before clearBrowseParam so the error still
                    // reaches this request's caller. Clearing first also lets that caller start a
                    // new listFiles from inside onError.
                    final OnFlowStateCallback<BrowseResult> callback = param.getCallback();
                    final BluetoothDevice device = param.getDevice();
                    clearBrowseParam();
                    reportFlowError("onFileReadFailed", callback, device, errorCode);
                }

                @Override
                public void onFileReadStop(boolean isComplete) {
                    BrowseParam param = browseParam;
                    if (param == null) return;
                    OnFlowStateCallback<BrowseResult> callback = param.getCallback();
                    // The list is copied because clearBrowseParam next empties the very list held
                    // by param; without the copy, onStop would receive an empty result.
                    BrowseResult result = new BrowseResult(param.getFolder(), new ArrayList<>(param.getFiles()), isComplete);
                    clearBrowseParam();
                    if (callback != null) {
                        callback.onStop(getConnectedDevice(), result);
                    }
                }

                @Override
                public void onFileReadStart() {

                }

                @Override
                public void onSdCardStatusChange(List<SDCardBean> fileTypes) {

                }

                @Override
                public void OnFlayCallback(boolean status) {
                    // One-shot: the pending play callback is released and then gets the status
                    // once, so it can start a new playMusic without being rejected with 12305.
                    OnRcspActionCallback<Boolean> callback = playCallback;
                    if (callback == null) return;
                    playCallback = null;
                    callback.onSuccess(getConnectedDevice(), status);
                }
    };

    public FileOpImpl(RcspOpImpl rcspOp) {
        super(rcspOp);
        // Subscribes to the process-wide manager; destroy must remove the observer again.
        fileManager = FileBrowseManager.getInstance();
        fileManager.addFileObserver(fileReadListener);
    }

    /**
     * rcspOp is only used on first creation; later calls return the existing instance whatever
     * they pass.
     */
    public static FileOpImpl instance(RcspOpImpl rcspOp) {
        if (sInstance == null) {
            synchronized (FileOpImpl.class) {
                if (sInstance == null) {
                    sInstance = new FileOpImpl(rcspOp);
                }
            }
        }
        return sInstance;
    }

    @Override
    public boolean isFileOperating(BluetoothDevice device) {
        // True while the manager is reading, or when isFlowRunning reports true for the device
        // with argument 1.
        return fileManager.isReading() || isFlowRunning(device, 1);
    }

    @Override
    public void listFiles(BluetoothDevice device, Folder folder, int start, int fileTypes, OnFlowStateCallback<BrowseResult> callback) {
        if (browseParam != null) {
            reportFlowError("listFiles", callback, device, 12305);
            return;
        }
        // Stored before browseFolder so listener events fired during that call already find the
        // request.
        browseParam = new BrowseParam(device, folder, start, fileTypes, callback);
        // The manager's file-type filter is only written when it differs from the requested one.
        if (fileManager.getFileType() != fileTypes) {
            fileManager.setFileType(fileTypes);
        }
        if (callback != null) {
            callback.onStart(device);
        }
        int ret = fileManager.browseFolder(folder, start);
        // A non-zero return means the browse never started, so the pending request is cleared to
        // let a retry through.
        if (ret != 0) {
            clearBrowseParam();
            reportFlowError("listFiles", callback, device, ret);
        }
    }

    @Override
    public void formatStorage(final SDCardBean storage, final OnFlowStateCallback<Integer> callback) {
        final BluetoothDevice storageDevice = storage.b();
        // Uses the device from storage.b() when present, otherwise the connected device, for every
        // callback of this call.
        final BluetoothDevice targetDevice = storageDevice != null ? storageDevice : getConnectedDevice();
        if (callback != null) {
            callback.onStart(targetDevice);
        }
        // A non-zero return is reported directly; results of a started format arrive later through
        // the listener.
        int ret = fileManager.formatStorage(storage, new FormatStorageListener() {
            @Override
            public void onSuccess() {
                if (callback != null) {
                    // The Integer result handed to onStop is storage.a().
                    callback.onStop(targetDevice, storage.a());
                }
            }

            @Override
            public void onError(int code) {
                reportFlowError("formatStorage", callback, targetDevice, code);
            }
        });
        if (ret != 0) {
            reportFlowError("formatStorage", callback, targetDevice, ret);
        }
    }

    @Override
    public List<SDCardBean> getOnlineStorage() {
        return fileManager.getOnlineStorage();
    }

    @Override
    public Folder getCurrentFolder(SDCardBean storage) {
        return fileManager.getCurrentFolder(storage);
    }

    @Override
    public void readBigFile(ReadFileParam param, OnTaskStateListener listener) {
        // A finished task does not block; the new task replaces it in the field.
        if (task != null && task.isRun()) {
            reportTaskError("readBigFile", listener, 12305);
            return;
        }
        task = new ReadFileTask(rcspOp, param, listener);
        int ret = task.start();
        if (ret != 0) {
            reportTaskError("readBigFile", listener, ret);
        }
    }

    @Override
    public void createBigFile(CreateFileParam param, OnTaskStateListener listener) {
        if (task != null && task.isRun()) {
            reportTaskError("createBigFile", listener, 12305);
            return;
        }
        task = new CreateFileTask(rcspOp, param, listener);
        int ret = task.start();
        if (ret != 0) {
            reportTaskError("createBigFile", listener, ret);
        }
    }

    @Override
    public boolean isFileTransferring(BluetoothDevice device) {
        // Only read and create tasks count, so a running DeleteFileTask gives false; the device
        // argument is not compared.
        return (task instanceof CreateFileTask || task instanceof ReadFileTask) && task.isRun();
    }

    @Override
    public void cancelBigFileTransfer(BluetoothDevice device, int reason, OnRcspActionCallback<Boolean> callback) {
        // The callback always gets onSuccess; its flag is true only when a transfer was running
        // and cancel returned 0.
        if (isFileTransferring(device)) {
            int ret = task.cancel(reason);
            JL_Log.i(tag, "cancelBigFileTransfer", "ret = " + ret);
            if (ret == 0) {
                if (callback != null) {
                    callback.onSuccess(device, true);
                }
                return;
            }
        }
        if (callback != null) {
            callback.onSuccess(device, false);
        }
    }

    @Override
    public void deleteFile(DeleteFileParam param, FileDeleteListener callback) {
        // In this method, every error reported to the listener is followed by onFinish, both for
        // the rejection and for a failed start.
        if (task != null && task.isRun()) {
            if (callback != null) {
                callback.onError(12305, null);
                callback.onFinish();
            }
            return;
        }
        // The task-state listener is null, so the FileDeleteListener is the only callback the
        // caller receives.
        task = new DeleteFileTask(rcspOp, param, callback, null);
        int ret = task.start();
        if (ret != 0) {
            if (callback != null) {
                callback.onError(ret, null);
                callback.onFinish();
            }
        }
    }

    @Override
    public void playMusic(BluetoothDevice device, RegFile regFile, OnRcspActionCallback<Boolean> callback) {
        if (playCallback != null) {
            CommonUtil.callbackErrorEvent(tag, "playMusic", callback, device, new BaseError(12305));
            return;
        }
        // Stored before playFile so an OnFlayCallback fired during that call still finds it; on a
        // failed start it is cleared after the error is reported.
        this.playCallback = callback;
        int ret = fileManager.playFile(regFile);
        if (ret != 0) {
            CommonUtil.callbackErrorEvent(tag, "playMusic", callback, device, new BaseError(ret));
            playCallback = null;
        }
    }

    @Override
    public void destroy() {
        super.destroy();
        if (task != null) {
            // Cancelled with reason 0, and the reference is dropped whatever cancel returns.
            task.cancel(0);
            task = null;
        }
        clearBrowseParam();
        playCallback = null;
        // Unregistering stops the shared manager from calling into this instance after it is
        // discarded.
        fileManager.removeFileObserver(fileReadListener);
        sInstance = null;
    }

    /**
     * Empties the list before dropping the reference, so any result built from it must be copied
     * first, as onFileReadStop does.
     */
    private void clearBrowseParam() {
        if (browseParam != null) {
            browseParam.getFiles().clear();
        }
        browseParam = null;
    }

    private BluetoothDevice getConnectedDevice() {
        return rcspOp.getConnectedDevice();
    }

    private <T> void reportFlowError(String method, OnFlowStateCallback<T> callback, BluetoothDevice device, int code) {
        // The message is derived from the code through ErrorCode.code2Msg.
        reportFlowError(method, callback, device, code, ErrorCode.code2Msg(code));
    }

    private <T> void reportFlowError(String method, OnFlowStateCallback<T> callback, BluetoothDevice device, int code, String message) {
        JL_Log.e(tag, method, "(onFlowError) ---> device : " + device + ", code : " + code + ", " + message);
        // The error is logged even when there is no callback to receive it.
        if (callback == null) return;
        callback.onError(device, code, message);
    }

    private void reportTaskError(String method, OnTaskStateListener listener, int code) {
        reportTaskError(method, listener, code, ErrorCode.code2Msg(code));
    }

    private void reportTaskError(String method, OnTaskStateListener listener, int code, String message) {
        JL_Log.e(tag, method, "(onTaskError) ---> code : " + code + ", " + message);
        if (listener == null) return;
        listener.onError(code, message);
    }
}
