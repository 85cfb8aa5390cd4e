/*
 * Carries what is known about one card: three integer codes for category, type and channel, plus
 * optional serial number and attribute bytes. Instances are built empty, from values, as a deep
 * copy, or from a Parcel. writeToParcel, the Parcel constructor and readFromParcel must keep the
 * same field order for an object to cross a process boundary intact.
 */
package com.ixreno.pos.sdk.card;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixreno.pos.sdk.utils.PosUtils;

import java.util.Arrays;

public class PosCardInfo implements Parcelable{
	// card category
	public int mCategory;
	// card type
	public int mCardType;
	// card channel
	public int mCardChannel;
	// serial number of the card
	public byte[] mSerialNum;
	// ATR for CPU card or other attributes for storage card. (optional)
	public byte[] mAttribute;

	public PosCardInfo() {
		mCategory = 0;
		mCardType = 0;
		mCardChannel = 0;
		mSerialNum = null;
		mAttribute = null;
	}

	/**
	 * The arrays are kept by reference, so later changes to the caller's arrays show through in
	 * this object.
	 */
	public PosCardInfo(int category, int cardType, int cardChannel,
					   byte[] serialNum, byte[] attribute) {
		mCategory = category;
		mCardType = cardType;
		mCardChannel = cardChannel;
		mSerialNum = serialNum;
		mAttribute = attribute;
	}

	/**
	 * Copies each non-null array, so the new object shares no byte storage with info; a null array
	 * stays null.
	 */
	public PosCardInfo(PosCardInfo info) {
		this.mCategory = info.mCategory;
		this.mCardType = info.mCardType;
		this.mCardChannel = info.mCardChannel;
		if (info.mSerialNum != null) {
			this.mSerialNum = Arrays.copyOf(info.mSerialNum, info.mSerialNum.length);
		}
		if (info.mAttribute != null) {
			this.mAttribute = Arrays.copyOf(info.mAttribute, info.mAttribute.length);
		}
	}

	/**
	 * Reads in the order writeToParcel writes: three ints, then the serial and attribute arrays,
	 * each null if it was written as null.
	 */
	protected PosCardInfo(Parcel in) {
		mCategory = in.readInt();
		mCardType = in.readInt();
		mCardChannel = in.readInt();
		mSerialNum = in.createByteArray();
		mAttribute = in.createByteArray();
	}

	public static final Creator<PosCardInfo> CREATOR = new Creator<PosCardInfo>() {
		@Override
		public PosCardInfo createFromParcel(Parcel in) {
			return new PosCardInfo(in);
		}

		@Override
		public PosCardInfo[] newArray(int size) {
			return new PosCardInfo[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(mCategory);
		dest.writeInt(mCardType);
		dest.writeInt(mCardChannel);
		dest.writeByteArray(mSerialNum);
		dest.writeByteArray(mAttribute);
	}

	/**
	 * Overwrites every field from the Parcel, replacing any arrays this object already held.
	 */
	public void readFromParcel(Parcel in) {
		mCategory = in.readInt();
		mCardType = in.readInt();
		mCardChannel = in.readInt();
		mSerialNum = in.createByteArray();
		mAttribute = in.createByteArray();
	}

	/**
	 * Updates an existing object rather than building one; a null array in info leaves this
	 * object's current array unchanged.
	 */
	public void copyFrom(PosCardInfo info) {
		this.mCategory = info.mCategory;
		this.mCardType = info.mCardType;
		this.mCardChannel = info.mCardChannel;
		if (info.mSerialNum != null) {
			this.mSerialNum = Arrays.copyOf(info.mSerialNum, info.mSerialNum.length);
		}
		if (info.mAttribute != null) {
			this.mAttribute = Arrays.copyOf(info.mAttribute, info.mAttribute.length);
		}
	}

	@Override
	public String toString() {
		String s;

		s = "PosCardInfo:";
		s += "mCategory= " + this.mCategory + ", ";
		s += "mCardType= " + this.mCardType + ", ";
		s += "mCardChannel= " + this.mCardChannel + ", ";
		s += "mSerialNum= " + PosUtils.bytesToHexString(this.mSerialNum) + ", ";
		s += "mAttribute= " + PosUtils.bytesToHexString(this.mAttribute);
		return s;
	}
}
