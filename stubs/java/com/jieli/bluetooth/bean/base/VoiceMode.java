/* Stand-in for the JieLi vendor SDK (not served by any registry): only the members the project calls. */
package com.jieli.bluetooth.bean.base;

/** Noise mode of an earphone; 9 bytes on the wire: mode, then four big-endian 16-bit values. */
public class VoiceMode {
    private int mode;
    private int leftMax;
    private int leftCurVal;
    private int rightMax;
    private int rightCurVal;

    public static VoiceMode parse(byte[] data) {
        VoiceMode voiceMode = new VoiceMode();
        voiceMode.mode = data[0] & 0xFF;
        voiceMode.leftMax = ((data[1] & 0xFF) << 8) | (data[2] & 0xFF);
        voiceMode.leftCurVal = ((data[3] & 0xFF) << 8) | (data[4] & 0xFF);
        voiceMode.rightMax = ((data[5] & 0xFF) << 8) | (data[6] & 0xFF);
        voiceMode.rightCurVal = ((data[7] & 0xFF) << 8) | (data[8] & 0xFF);
        return voiceMode;
    }

    public int getMode() { return mode; }

    public void setMode(int mode) { this.mode = mode; }

    public int getLeftMax() { return leftMax; }

    public void setLeftMax(int leftMax) { this.leftMax = leftMax; }

    public int getLeftCurVal() { return leftCurVal; }

    public void setLeftCurVal(int leftCurVal) { this.leftCurVal = leftCurVal; }

    public int getRightMax() { return rightMax; }

    public void setRightMax(int rightMax) { this.rightMax = rightMax; }

    public int getRightCurVal() { return rightCurVal; }

    public void setRightCurVal(int rightCurVal) { this.rightCurVal = rightCurVal; }

    @Override
    public String toString() {
        return "VoiceMode{mode=" + mode + ", left=" + leftCurVal + "/" + leftMax + ", right=" + rightCurVal + "/" + rightMax + "}";
    }
}
