/*
 * Holds the settings that are passed to the native stream start calls, and can be sent between
 * Android components as a Parcelable. The no-argument constructor fills in defaults, and the two
 * setters return this so that calls can be chained. The Parcel constructor and writeToParcel must
 * keep the same field order.
 */
package com.jieli.lib.audio.v2.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 编解码参数.
 */

public class CodecParam implements Parcelable {
    public long sampleRate;
    public long bitRate;
    public int frameLenIdx;
    public int channel;
    public boolean is24Bit;
    /**
     * Lookup table for frameLenIdx, so valid indices run from 0 to 13.
     */
    public final static int[] frameLengths = {32, 40, 48, 60, 64, 80, 96, 120, 128, 160, 240, 320, 400, 480};

    public CodecParam() {
        sampleRate = 16000;
        bitRate = 48000;
        // Index 9 selects 160 from frameLengths.
        frameLenIdx = 9;
        channel = 1;
        is24Bit = false;
    }

    public CodecParam setBitRate(long bitRate) {
        this.bitRate = bitRate;
        return this;
    }

    /**
     * There is no range check, so an index outside 0 to 13 is stored unchanged.
     */
    public CodecParam setFrameLenIdx(int idx) {
        this.frameLenIdx = idx;
        return this;
    }

    @Override
    public String toString() {
        return "CodecParam{" +
                "sampleRate=" + sampleRate +
                ", bitRate=" + bitRate +
                ", frameLenIdx=" + frameLenIdx +
                ", channel=" + channel +
                ", isS24=" + is24Bit +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(this.sampleRate);
        dest.writeLong(this.bitRate);
        dest.writeInt(this.frameLenIdx);
        dest.writeInt(this.channel);
        // The boolean is written as one byte, 1 or 0, and any nonzero byte reads back as true.
        dest.writeByte(this.is24Bit ? (byte) 1 : (byte) 0);
    }

    /**
     * Reads the fields in exactly the order writeToParcel wrote them; reordering either side would
     * shift values into the wrong fields.
     */
    public CodecParam(Parcel in) {
        this.sampleRate = in.readLong();
        this.bitRate = in.readLong();
        this.frameLenIdx = in.readInt();
        this.channel = in.readInt();
        this.is24Bit = in.readByte() != 0;
    }

    public static final Creator<CodecParam> CREATOR = new Creator<CodecParam>() {
        @Override
        public CodecParam createFromParcel(Parcel source) {
            return new CodecParam(source);
        }

        @Override
        public CodecParam[] newArray(int size) {
            return new CodecParam[size];
        }
    };
}
