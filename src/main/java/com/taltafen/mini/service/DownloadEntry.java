/*
 * Describes one download and can be written to a Parcel, so it can go through the DownloadService
 * binder. The service reads and writes the public fields directly: it sets state to 4 or 3 when a
 * download ends and finds a task by taskId.
 */
package com.taltafen.mini.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.File;

/**
 * One file to download. state is 4 when the file is already on disk with its full size.
 */
public class DownloadEntry implements Parcelable {

    public String url;
    public String filePath;
    public long size;
    public String versionName;
    public String name;
    public int state;
    public int taskId;

    /**
     * state is 4 only when filePath already holds exactly size bytes. For example, with size 1024,
     * a 1024-byte file gives 4, while a missing or 500-byte file gives 0. taskId stays 0 until the
     * caller sets it.
     */
    public DownloadEntry(String url, String filePath, long size, String versionName, String name) {
        this.url = url;
        this.filePath = filePath;
        this.size = size;
        this.versionName = versionName;
        this.name = name;
        File file = new File(filePath);
        this.state = file.exists() && file.length() == size ? 4 : 0;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them. Changing one method without
     * the other scrambles every field after the change.
     */
    protected DownloadEntry(Parcel in) {
        url = in.readString();
        filePath = in.readString();
        size = in.readLong();
        versionName = in.readString();
        name = in.readString();
        state = in.readInt();
        taskId = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(url);
        dest.writeString(filePath);
        dest.writeLong(size);
        dest.writeString(versionName);
        dest.writeString(name);
        dest.writeInt(state);
        dest.writeInt(taskId);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<DownloadEntry> CREATOR = new Creator<DownloadEntry>() {
        @Override
        public DownloadEntry createFromParcel(Parcel in) {
            return new DownloadEntry(in);
        }

        @Override
        public DownloadEntry[] newArray(int size) {
            return new DownloadEntry[size];
        }
    };
}
