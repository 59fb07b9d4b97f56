/* Stand-in for the JieLi file-browse library (obfuscated in the vendor build, not served by any registry): only the members the project calls. */
package unnamed;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;

import com.jieli.bluetooth.constant.ErrorCode;
import com.jieli.bluetooth.impl.Earphone;
import com.jieli.bluetooth.impl.rcsp.RCSPController;
import com.jieli.filebrowse.bean.FileStruct;
import com.jieli.filebrowse.bean.Folder;
import com.jieli.filebrowse.bean.RegFile;
import com.jieli.filebrowse.bean.SDCardBean;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Browses, formats, deletes and plays on the storages of the device in use (the stand-in earphone's cards).
 * Each job returns 0 when started, else an error code; its results come on the main looper.
 */
public class FileBrowseManager {
    /** Entries read by one browse. */
    static final int PAGE = 10;
    private static FileBrowseManager instance;

    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<FileBrowseListener> observers = new CopyOnWriteArrayList<>();
    private volatile int fileType;
    private volatile boolean reading;

    public static synchronized FileBrowseManager getInstance() {
        if (instance == null) instance = new FileBrowseManager();
        return instance;
    }

    public void addFileObserver(FileBrowseListener listener) {
        if (!observers.contains(listener)) observers.add(listener);
    }

    public void removeFileObserver(FileBrowseListener listener) {
        observers.remove(listener);
    }

    /** The file types browses ask for (kept for the device; the stand-in lists every entry). */
    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    public boolean isReading() {
        return reading;
    }

    public List<SDCardBean> getOnlineStorage() {
        List<SDCardBean> list = new ArrayList<>();
        Earphone e = earphone();
        if (e != null) for (Earphone.Card card : e.cards) list.add(new SDCardBean(card.index, e.device));
        return list;
    }

    public Folder getCurrentFolder(SDCardBean storage) {
        Earphone e = earphone();
        Earphone.Card card = e == null ? null : e.card(storage.a());
        return card == null ? null : (Folder) struct(card.current, card.index);
    }

    /** Reads a page of the folder's entries from start; the folder becomes its card's current folder. */
    public int browseFolder(Folder folder, int start) {
        Earphone e = earphone();
        if (e == null) return ErrorCode.ERR_DEVICE_NOT_CONNECTED;
        if (reading) return ErrorCode.ERR_BUSY;
        Earphone.Entry dir = e.entry(folder.getDevIndex(), folder.getCluster());
        if (dir == null || dir.entries == null || start < 0) return ErrorCode.ERR_PARAMETER;
        e.card(folder.getDevIndex()).current = dir;
        List<FileStruct> files = new ArrayList<>();
        synchronized (e) {
            for (int i = start; i < Math.min(start + PAGE, dir.entries.size()); i++) {
                files.add(struct(dir.entries.get(i), folder.getDevIndex()));
            }
        }
        boolean complete = start + PAGE >= dir.entries.size();
        reading = true;
        main.post(() -> {
            for (FileBrowseListener l : observers) l.onFileReadStart();
            for (FileBrowseListener l : observers) l.onFileReceiver(files);
            reading = false;
            for (FileBrowseListener l : observers) l.onFileReadStop(complete);
        });
        return 0;
    }

    public int formatStorage(SDCardBean storage, FormatStorageListener listener) {
        Earphone e = earphone();
        if (e == null) return ErrorCode.ERR_DEVICE_NOT_CONNECTED;
        Earphone.Card card = e.card(storage.a());
        if (card == null) return ErrorCode.ERR_PARAMETER;
        e.format(card);
        main.post(listener::onSuccess);
        return 0;
    }

    /** Deletes each file (by its storage and cluster), reporting each, then finishes. */
    public int deleteFiles(List<FileStruct> files, FileDeleteListener listener) {
        Earphone e = earphone();
        if (e == null) return ErrorCode.ERR_DEVICE_NOT_CONNECTED;
        main.post(() -> {
            for (FileStruct file : files) {
                if (e.remove(e.entry(file.getDevIndex(), file.getCluster()))) listener.onSuccess(file);
                else listener.onError(ErrorCode.ERR_PARAMETER, file);
            }
            listener.onFinish();
        });
        return 0;
    }

    /** The device plays the file if it still holds it; observers hear the result. */
    public int playFile(RegFile file) {
        Earphone e = earphone();
        if (e == null) return ErrorCode.ERR_DEVICE_NOT_CONNECTED;
        main.post(() -> {
            Earphone.Entry entry = e.entry(file.getDevIndex(), file.getCluster());
            boolean ok = entry != null && entry.entries == null;
            if (ok) e.playing = entry;
            for (FileBrowseListener l : observers) l.OnFlayCallback(ok);
        });
        return 0;
    }

    private static Earphone earphone() {
        RCSPController controller = RCSPController.getInstance();
        BluetoothDevice device = controller == null ? null : controller.getUsingDevice();
        return device == null ? null : Earphone.find(device.getAddress());
    }

    private static FileStruct struct(Earphone.Entry entry, int devIndex) {
        return entry.entries != null ? new Folder(entry.name, entry.cluster, devIndex) : new RegFile(entry.name, entry.cluster, devIndex);
    }
}
