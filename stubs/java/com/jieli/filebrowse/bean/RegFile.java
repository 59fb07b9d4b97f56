/* Stand-in for the JieLi file-browse library (com.jieli.filebrowse, not served by any registry): only the members the project calls. */
package com.jieli.filebrowse.bean;

public class RegFile extends FileStruct {
    public RegFile(String name, int cluster, int devIndex) {
        super(name, cluster, devIndex);
    }
}
