/*
 * Carries the pager's launch parameters as a Parcelable, and the adapter's constructor reads them
 * into its own fields. writeToParcel and readFromParcel handle the fields in the same order, with
 * the collection list last, and the two must stay matched or every later field is misread. CREATOR
 * rebuilds an instance through the Parcel constructor.
 */
package com.draratro.drbd.mobile.reader.librarycode.fragments;

import android.os.Parcel;
import android.os.Parcelable;

import com.draratro.drbd.reader.android.support.LogAdapter;

import java.util.ArrayList;

public class SonyFragmentStatePagerData implements Parcelable {

	private static final String TAG = SonyFragmentStatePagerData.class.getSimpleName(); 

	/**
	 * The adapter does not read index; here it is only parceled and logged.
	 */
	public int index;
	public int stateKey;
	public int sectionKey;
	public String groupName;

	public String collectionName;
	public String launchedFrom;
	public int selectedIndex;

	public String intentAction;
	public String itemDetailSelectedPath;
	public int itemDetail;
	public String itemDetailSelectedBookId;

	/**
	 * An int flag; the adapter treats only 1 as reversed.
	 */
	public int sortIsReverse;
	public int sortOption;
	public ArrayList collectionList = new ArrayList();

	public SonyFragmentStatePagerData () {
	}

	public SonyFragmentStatePagerData (Parcel in) {
		LogAdapter.verbose(TAG, "Constructor");
		// The list must exist before reading, because readStringList fills the list it is given.
		collectionList = new ArrayList();
		readFromParcel(in);
	}

	private void readFromParcel(Parcel in) {
		LogAdapter.verbose(TAG, "readFromParcel");
		index = in.readInt();
		stateKey = in.readInt();
		sectionKey = in.readInt();
		groupName = in.readString();

		collectionName = in.readString();
		launchedFrom = in.readString();
		selectedIndex = in.readInt();

		intentAction = in.readString();
		itemDetailSelectedPath = in.readString();
		itemDetail = in.readInt();
		itemDetailSelectedBookId = in.readString();

		sortIsReverse = in.readInt();
		sortOption = in.readInt();
		in.readStringList(collectionList);
	}

	/**
	 * Leaves collectionList null, so printData must not be called afterwards.
	 */
	public void cleanup() {
		LogAdapter.verbose(TAG, "cleanup()");
		if(collectionList != null) {
			collectionList.clear();
		}
		collectionList = null;
	}

	/**
	 * 0 means no file descriptors are written.
	 */
	public int describeContents() {
		return 0;
	}

	/**
	 * Logs every field at verbose level, but logs collectionList only as its size.
	 */
	public void printData() {
		LogAdapter.verbose(TAG, "index: "+index);
		LogAdapter.verbose(TAG, "stateKey: "+stateKey+", sectionKey: "+sectionKey);
		LogAdapter.verbose(TAG, "groupName: "+groupName+", collectionName: "+collectionName);

		LogAdapter.verbose(TAG, "launchedFrom: "+launchedFrom+", selectedIndex: "+selectedIndex);

		LogAdapter.verbose(TAG, "intentAction: "+intentAction+", itemDetailsSelectedBookPath: "+itemDetailSelectedPath);
		LogAdapter.verbose(TAG, "itemDetail: "+itemDetail+", itemDetailSelectedBookId: "+itemDetailSelectedBookId);

		LogAdapter.verbose(TAG, "sortIsReverse: "+sortIsReverse+", sortOption: "+sortOption);
		LogAdapter.verbose(TAG, "collectionList size: "+collectionList.size());

	}

	/**
	 * Android's Parcelable contract requires a static CREATOR to unmarshal instances.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		public SonyFragmentStatePagerData createFromParcel(Parcel in) {
			return new SonyFragmentStatePagerData(in);
		}

		public SonyFragmentStatePagerData[] newArray(int size) {
			return null;
		}
	};

	/**
	 * The order must mirror readFromParcel, so a new field needs adding at the same position in
	 * both methods.
	 */
	public void writeToParcel(Parcel dest, int flags) {
		LogAdapter.verbose(TAG, "writeToParcel");
		dest.writeInt(index);
		dest.writeInt(stateKey);
		dest.writeInt(sectionKey);
		dest.writeString(groupName);

		dest.writeString(collectionName);
		dest.writeString(launchedFrom);
		dest.writeInt(selectedIndex);

		dest.writeString(intentAction);
		dest.writeString(itemDetailSelectedPath);
		dest.writeInt(itemDetail);
		dest.writeString(itemDetailSelectedBookId);

		dest.writeInt(sortIsReverse);
		dest.writeInt(sortOption);
		dest.writeStringList(collectionList);
	}
}
