/*
 * Carries the outcome of an OPML file search, a list of OpmlFile entries plus a STATUS, as a
 * Parcelable. writeToParcel and readFromParcel must keep the same order, list first and status
 * ordinal second. ObserverService sends getValue as the result code and the whole object in a
 * Bundle.
 */
package com.velnenor.podcast.opml;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class FindResult implements Parcelable {
    public static final String EXTRA_OPML_FIND_RESULT = "extra_opml_find_result";

    public static final Parcelable.Creator<FindResult> CREATOR
            = new Parcelable.Creator<FindResult>() {
        public FindResult createFromParcel(Parcel in) {
            return new FindResult(in);
        }

        public FindResult[] newArray(int size) {
            return new FindResult[size];
        }
    };

    public FindResult() {
    }

    private FindResult(Parcel in) {
        readFromParcel(in);
    }

    @Override
    /**
     * Do not call this method. Support code for {@link android.os.Parcelable}.
     */
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(mFiles);
        dest.writeInt(mStatus.ordinal());
    }

    public void readFromParcel(Parcel in) {
        // A result built from a Parcel starts with no list, so one is made here for readTypedList
        // to fill.
        if (mFiles == null) {
            mFiles = new ArrayList<OpmlFile>();
        }
        in.readTypedList(mFiles, OpmlFile.CREATOR);
        // The status comes back by ordinal, matching how writeToParcel stores it; getValue is not
        // used here, though both give 0, 1 and 2 for the three constants.
        mStatus = STATUS.values()[in.readInt()];
    }

    private ArrayList<OpmlFile> mFiles;
    private STATUS mStatus;

    public enum STATUS {
        SUCCEED(0),
        NOT_FOUND(1),
        UNKNOWN(2);

        private int value = 0;

        private STATUS(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public FindResult(ArrayList<OpmlFile> files, STATUS status) {
        mFiles = files;
        mStatus = status;
    }

    public ArrayList<OpmlFile> getFiles() {
        return mFiles;
    }


    public STATUS getStatus() {
        return mStatus;
    }

    public void updateStatus(STATUS status) {
        mStatus = status;
    }

}
