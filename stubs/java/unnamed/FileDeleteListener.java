/* Stand-in for the JieLi file-browse library (obfuscated in the vendor build, not served by any registry): only the members the project calls. */
package unnamed;

import com.jieli.filebrowse.bean.FileStruct;

/** Each file deleted or failed, then the end. */
public interface FileDeleteListener {
    void onSuccess(FileStruct file);

    void onError(int errorCode, FileStruct failFile);

    void onFinish();
}
