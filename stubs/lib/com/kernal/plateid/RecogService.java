// Stand-in for the com.kernal plate/VIN recognition SDK (a device SDK, not served by a registry): its licence refuses every key.
package com.kernal.plateid;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/** The bound recognition service. No licence is present here, so the SDK never initialises. */
public class RecogService extends Service {

    /** Answered by init and by every recognition: no licence key is accepted. */
    static final int LICENCE_REFUSED = -10001;

    public static int recogModel;

    public class MyBinder extends Binder {

        private int nRet = LICENCE_REFUSED;

        public int getInitPlateIDSDK() {
            return LICENCE_REFUSED;
        }

        public void setRecogArgu(PlateCfgParameter cfg, int type) {
        }

        public String[] doRecogDetail(PlateRecognitionParameter prp) {
            nRet = LICENCE_REFUSED;
            return new String[] {""};
        }

        public int getnRet() {
            return nRet;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new MyBinder();
    }
}
