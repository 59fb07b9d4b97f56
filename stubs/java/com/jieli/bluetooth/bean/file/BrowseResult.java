/* Stand-in for the JieLi vendor SDK (not served by any registry): only the members the project calls. */
package com.jieli.bluetooth.bean.file;

import com.jieli.filebrowse.bean.FileStruct;
import com.jieli.filebrowse.bean.Folder;

import java.util.List;

/** The entries of a folder read by one browse; complete when the folder's end was reached. */
public class BrowseResult {
    private final Folder folder;
    private final List<FileStruct> files;
    private final boolean complete;

    public BrowseResult(Folder folder, List<FileStruct> files, boolean complete) {
        this.folder = folder;
        this.files = files;
        this.complete = complete;
    }

    public List<FileStruct> getFiles() {
        return files;
    }

    @Override
    public String toString() {
        return folder + " " + files + (complete ? " complete" : " more");
    }
}
