/* Stand-in for the JieLi vendor SDK (not served by any registry): only the members the project calls. */
package com.jieli.bluetooth.bean.device.eq;

/** One EQ setting: mode, the gain of each band and the band frequencies. */
public class EqInfo {
    private final int mode;
    private final byte[] value;
    private final int[] freqs;
    private boolean dynamic;

    public EqInfo(int mode, byte[] value, int[] freqs) {
        this.mode = mode;
        this.value = value;
        this.freqs = freqs;
    }

    public int getMode() { return mode; }

    public byte[] getValue() { return value; }

    public int[] getFreqs() { return freqs; }

    public int getCount() { return value == null ? 0 : value.length; }

    public boolean isDynamic() { return dynamic; }

    public void setDynamic(boolean dynamic) { this.dynamic = dynamic; }

    @Override
    public String toString() {
        return "EqInfo{mode=" + mode + ", count=" + getCount() + ", dynamic=" + dynamic + "}";
    }
}
