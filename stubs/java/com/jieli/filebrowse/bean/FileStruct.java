/* Stand-in for the JieLi file-browse library (com.jieli.filebrowse, not served by any registry): only the members the project calls. */
package com.jieli.filebrowse.bean;

/** An entry of a folder on a storage of the device: a Folder or a RegFile. */
public class FileStruct {
    private final String name;
    private final int cluster;
    private final int devIndex;

    public FileStruct(String name, int cluster, int devIndex) {
        this.name = name;
        this.cluster = cluster;
        this.devIndex = devIndex;
    }

    public String getName() {
        return name;
    }

    /** The entry's number on its storage. */
    public int getCluster() {
        return cluster;
    }

    /** The index of the storage holding it. */
    public int getDevIndex() {
        return devIndex;
    }

    @Override
    public String toString() {
        return name + "#" + cluster;
    }
}
