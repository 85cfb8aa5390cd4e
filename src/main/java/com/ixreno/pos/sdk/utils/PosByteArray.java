/*
 * Holds a byte buffer plus a separate length and moves it across Android Parcels. Only the buffer
 * goes into a Parcel, and on reading len is reset to the array length, so a len smaller than the
 * buffer is lost in a round trip. toString hex-formats the first len bytes through PosUtils.
 */
package com.ixreno.pos.sdk.utils;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * PosByteArray is a byte array container
 *
 */
public class PosByteArray implements Parcelable {
    /**
     * Count of valid bytes; the two-argument constructor does not check it against buffer.length.
     */
    public int len = 0;
    public byte[] buffer = null;


    public PosByteArray() {
    }

    public PosByteArray(int len) {
        this.len = len;
        buffer = new byte[len];
    }

    /**
     * Keeps a reference to the given array, not a copy, so later changes to buf show through this
     * object.
     */
    public PosByteArray(byte[] buf, int len) {
        this.len = len;
        buffer = buf;
    }


    protected PosByteArray(Parcel in) {
        // writeToParcel only writes the byte array, so len is taken from it
        buffer = in.createByteArray();
        // A null array written to the Parcel reads back as null, so len falls to 0.
        len = buffer != null ? buffer.length : 0;

    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(buffer);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Decodes the same way as the Parcel constructor but refills this instance in place.
     */
    public void readFromParcel(Parcel dest) {
        buffer = dest.createByteArray();
        len = buffer != null ? buffer.length : 0;
    }

    public static final Creator<PosByteArray> CREATOR = new Creator<PosByteArray>() {
        @Override
        public PosByteArray createFromParcel(Parcel in) {
            return new PosByteArray(in);
        }

        @Override
        public PosByteArray[] newArray(int size) {
            return new PosByteArray[size];
        }
    };

    @Override
    public String toString() {
        String str = "";
        String slen = "len= " + len + ", ";
        // Passes len rather than buffer.length, so only the first len bytes appear in the output.
        String sbuffer = "buffer= " + PosUtils.bytesToHexString(buffer,0 ,len);

        str = "PosByteArray:" + slen + sbuffer;

        return str;
    }
}
