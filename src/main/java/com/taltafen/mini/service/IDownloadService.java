package com.taltafen.mini.service;

import android.app.PendingIntent;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * The binder interface of DownloadService, shaped like an AIDL one. The service runs in the app's
 * process, so asInterface hands back the local object.
 */
public interface IDownloadService extends IInterface {

    int addTask(DownloadEntry entry, IDownloadCallback callback) throws RemoteException;

    void setNotification(DownloadEntry entry, boolean show, String title, PendingIntent intent) throws RemoteException;

    void setCompleteIntent(DownloadEntry entry, PendingIntent intent) throws RemoteException;

    abstract class Stub extends Binder implements IDownloadService {
        private static final String DESCRIPTOR = "com.taltafen.mini.service.IDownloadService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static IDownloadService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            return (IDownloadService) obj.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
