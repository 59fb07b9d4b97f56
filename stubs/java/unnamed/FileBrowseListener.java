/* Stand-in for the JieLi file-browse library (obfuscated in the vendor build, not served by any registry): only the members the project calls. */
package unnamed;

import com.jieli.filebrowse.bean.FileStruct;
import com.jieli.filebrowse.bean.SDCardBean;

import java.util.List;

/** Events of FileBrowseManager: a browse (start, entries, stop or failure), storages, and a play's result. */
public interface FileBrowseListener {
    void onFileReceiver(List<FileStruct> files);

    void onFileReadFailed(int errorCode);

    void onFileReadStop(boolean isComplete);

    void onFileReadStart();

    void onSdCardStatusChange(List<SDCardBean> fileTypes);

    void OnFlayCallback(boolean status);
}
