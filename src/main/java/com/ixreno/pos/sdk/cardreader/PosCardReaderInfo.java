/*
 * Describes a card reader's view of one card, with the same fields and Parcel layout as
 * PosCardInfo. PosIccCardReaderBLE.getCardReaderInfo fills only the attribute array with the ATR
 * bytes and leaves the three codes at 0. The Parcel constructor, readFromParcel and writeToParcel
 * must agree on field order for the object to pass through a Parcel unchanged.
 */
package com.ixreno.pos.sdk.cardreader;

import android.os.Parcel;
import android.os.Parcelable;

import com.ixreno.pos.sdk.utils.PosUtils;

import java.util.Arrays;

public class PosCardReaderInfo implements Parcelable {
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

	public PosCardReaderInfo() {
		mCategory = 0;
		mCardType = 0;
		mCardChannel = 0;
		mSerialNum = null;
		mAttribute = null;
	}

	/**
	 * Both arrays are stored as given, not copied, so the caller and this object share them.
	 */
	public PosCardReaderInfo(int category, int cardType, int cardChannel,
					   byte[] serialNum, byte[] attribute) {
		mCategory = category;
		mCardType = cardType;
		mCardChannel = cardChannel;
		mSerialNum = serialNum;
		mAttribute = attribute;
	}

	/**
	 * Deep-copies each non-null array so edits to info's bytes never reach the new object; null
	 * arrays stay null.
	 */
	public PosCardReaderInfo(PosCardReaderInfo info) {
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
	 * Field order must match writeToParcel: category, type, channel, serial number, attribute; a
	 * null array written there comes back null.
	 */
	protected PosCardReaderInfo(Parcel in) {
		mCategory = in.readInt();
		mCardType = in.readInt();
		mCardChannel = in.readInt();
		mSerialNum = in.createByteArray();
		mAttribute = in.createByteArray();
	}

	public static final Creator<PosCardReaderInfo> CREATOR = new Creator<PosCardReaderInfo>() {
		@Override
		public PosCardReaderInfo createFromParcel(Parcel in) {
			return new PosCardReaderInfo(in);
		}

		@Override
		public PosCardReaderInfo[] newArray(int size) {
			return new PosCardReaderInfo[size];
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
	 * Replaces every field from the Parcel, discarding arrays this object held before.
	 */
	public void readFromParcel(Parcel in) {
		mCategory = in.readInt();
		mCardType = in.readInt();
		mCardChannel = in.readInt();
		mSerialNum = in.createByteArray();
		mAttribute = in.createByteArray();
	}

	/**
	 * Changes this object in place; where info holds a null array, this object's existing array is
	 * kept.
	 */
	public void copyFrom(PosCardReaderInfo info) {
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

		s = "PosCardReaderInfo:";
		s += "mCategory= " + this.mCategory + ", ";
		s += "mCardType= " + this.mCardType + ", ";
		s += "mCardChannel= " + this.mCardChannel + ", ";
		s += "mSerialNum= " + PosUtils.bytesToHexString(this.mSerialNum) + ", ";
		s += "mAttribute= " + PosUtils.bytesToHexString(this.mAttribute);
		return s;
	}
}
