/* Stand-in for the JieLi vendor SDK (not served by any registry): only the members the project calls. */
package com.jieli.bluetooth.bean.device.eq;

import java.util.List;

/** The device's EQ presets. */
public class EqPresetInfo {
    private final int[] freqs;
    private final List<EqInfo> eqInfos;

    public EqPresetInfo(int[] freqs, List<EqInfo> eqInfos) {
        this.freqs = freqs;
        this.eqInfos = eqInfos;
    }

    public int getNumber() { return eqInfos.size(); }

    public int[] getFreqs() { return freqs; }

    public List<EqInfo> getEqInfos() { return eqInfos; }
}
