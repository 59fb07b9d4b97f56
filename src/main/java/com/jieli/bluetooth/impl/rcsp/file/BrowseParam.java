package com.jieli.bluetooth.impl.rcsp.file;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth.bean.file.BrowseResult;
import com.jieli.bluetooth.interfaces.rcsp.callback.OnFlowStateCallback;
import com.jieli.filebrowse.bean.FileStruct;
import com.jieli.filebrowse.bean.Folder;

import java.util.ArrayList;
import java.util.List;

/**
 * 浏览参数
 * <p>
 * The pending listFiles request of FileOpImpl: where it browses, and the files received so far (start and
 * fileTypes go to the browse itself).
 */
public class BrowseParam {
    private final BluetoothDevice device;
    private final Folder folder;
    private final OnFlowStateCallback<BrowseResult> callback;
    private final List<FileStruct> files = new ArrayList<>();

    public BrowseParam(BluetoothDevice device, Folder folder, int start, int fileTypes, OnFlowStateCallback<BrowseResult> callback) {
        this.device = device;
        this.folder = folder;
        this.callback = callback;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public Folder getFolder() {
        return folder;
    }

    public OnFlowStateCallback<BrowseResult> getCallback() {
        return callback;
    }

    /** The received files; FileOpImpl adds to and clears this list itself. */
    public List<FileStruct> getFiles() {
        return files;
    }
}
