/*
 * Describes an available app version: filled from JSON, passed through a Parcel field by field,
 * and turned into a DownloadEntry whose target file name is derived from the download URL and
 * size.
 */
package com.taltafen.mini.main.http;

import android.os.Environment;
import android.os.Parcel;

import com.taltafen.mini.service.DownloadEntry;
import com.taltafen.mini.util.CommonUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 版本信息
 */
public class UpdateInfo {

    public int versionCode;

    public long size;

    public long updateTimestamp;

    public String downloadUrl;

    public String updateDesc;

    /**
     * Reads in the same order writeToParcel writes; changing one order without the other shifts
     * every field.
     */
    public void readFromParcel(Parcel in) {
        this.versionCode = in.readInt();
        this.size = in.readLong();
        this.updateTimestamp = in.readLong();
        this.downloadUrl = in.readString();
        this.updateDesc = in.readString();
    }

    public void writeToParcel(Parcel out) {
        out.writeInt(versionCode);
        out.writeLong(size);
        out.writeLong(updateTimestamp);
        out.writeString(downloadUrl);
        out.writeString(updateDesc);
    }

    /**
     * 从json中解析数据填充到该对象
     * 
     * @param jsonObject 被解析的json对象
     * @throws JSONException 解析失败时抛出
     */
    public void parseJson(JSONObject jsonObject) throws JSONException {
        versionCode = jsonObject.getInt("version");
        size = jsonObject.getLong("size");
        updateTimestamp = jsonObject.getLong("update_timestamp");
        downloadUrl = jsonObject.getString("download_url");
        updateDesc = jsonObject.getString("update_desc");
    }

    /**
     * 返回版本名称 例如(2.0.10)
     */
    public String getVersionName() {
        // Splits the code into three parts of three decimal digits each below the millions, e.g.
        // 2000010 → 2, 2000010 % 1000000 / 1000 = 0, 2000010 % 1000 = 10 → "2.0.10"; parts are not
        // zero-padded.
        return (versionCode / 1000000) + "." + (versionCode % 1000000 / 1000) + "."
                + (versionCode % 1000);
    }

    public DownloadEntry toDownloadEntry() {
        // The key is built from the URL text followed by the size in decimal, so a new URL or size
        // gives a new cache file name.
        String name = CommonUtils.md5(downloadUrl+size);
        return new DownloadEntry(downloadUrl
                , Environment.getExternalStorageDirectory().getPath()+"/exampleshop/app/cache/"+name+".apk"
                , size
                , getVersionName()
                , name);
    }

}
