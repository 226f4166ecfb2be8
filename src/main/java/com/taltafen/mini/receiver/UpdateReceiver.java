/*
 * Handles a broadcast that carries a marshalled UpdateInfo in the "extra_data" byte extra. It
 * rebuilds the object from a Parcel, converts it to a DownloadEntry, and starts installing the
 * downloaded file only when the entry's state is 4.
 */
package com.taltafen.mini.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;

import com.taltafen.mini.main.http.UpdateInfo;
import com.taltafen.mini.service.DownloadEntry;
import com.taltafen.mini.util.CommonUtils;

public class UpdateReceiver extends BroadcastReceiver {

    private static final String TAG = UpdateReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        byte[] bytes = intent.getByteArrayExtra("extra_data");

        Parcel parcel = Parcel.obtain();
        parcel.unmarshall(bytes, 0, bytes.length);
        // unmarshall leaves the data position at the end, so it must be rewound to 0 before the
        // fields can be read back.
        parcel.setDataPosition(0);

        UpdateInfo info = new UpdateInfo();
        info.readFromParcel(parcel);
        // The parcel is recycled only after every field has been copied into info, which returns
        // it to the pool.
        parcel.recycle();

        DownloadEntry entry = info.toDownloadEntry();

        // Status 4: download finished, install the package
        if (entry.state == 4) {
            CommonUtils.installApk(CommonUtils.findActivity(context), entry.filePath);
        }
    }
}
