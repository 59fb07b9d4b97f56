/* Stand-in for the JieLi vendor SDK (not served by any registry): only the members the project calls. */
package com.jieli.bluetooth.bean.base;

public class AttrBean {
    private final byte type;
    private final byte[] attrData;

    public AttrBean(byte type, byte[] attrData) {
        this.type = type;
        this.attrData = attrData;
    }

    public byte getType() {
        return type;
    }

    public byte[] getAttrData() {
        return attrData;
    }
}
