/*
 * Holds one OPML file's path and its modified time as text, and passes both through a Parcel in
 * path-then-time order. OpmlUpdater parses the time with Long.parseLong, so it must be a decimal
 * number; FileFinder fills it in milliseconds, turning a MediaStore value of 5 seconds into
 * "5000".
 */
package com.velnenor.podcast.opml;

import android.os.Parcel;
import android.os.Parcelable;

public class OpmlFile implements Parcelable {

    public static final Parcelable.Creator<OpmlFile> CREATOR
            = new Parcelable.Creator<OpmlFile>() {
        public OpmlFile createFromParcel(Parcel in) {
            return new OpmlFile(in);
        }

        public OpmlFile[] newArray(int size) {
            return new OpmlFile[size];
        }
    };

    @Override
    /**
     * Do not call this method. Support code for {@link android.os.Parcelable}.
     */
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPath);
        dest.writeString(mModifiedTime);
    }

    private String mPath;
    private String mModifiedTime;

    /**
     * Neither value is checked here; OpmlUpdater rejects a null path.
     */
    public OpmlFile(String path, String modifiedTime) {
        mPath = path;
        mModifiedTime = modifiedTime;
    }

    private OpmlFile(Parcel in) {
        readFromParcel(in);
    }

    public void readFromParcel(Parcel in) {
        mPath = in.readString();
        mModifiedTime = in.readString();
    }

    public String getPath() {
        return mPath;
    }

    public String getModifiedTime() {
        return mModifiedTime;
    }
}
