package com.taltafen.mini;

/**
 * Settings of the plate recognition SDK (see PlateRecogActivity): thresholds, province and the
 * plate types to recognise (1 = on).
 */
public class CameraSettings {

    public boolean enableAutoDetect;
    public boolean enableCrop;

    public int retryCount = 0;
    public int timeoutSeconds = 5;
    public String token = "";

    public int sizeXs = 1;
    public int sizeS = 1;
    public int sizeM = 1;
    public int sizeL = 1;
    public int sizeXl = 1;
    public int sizeXxl = 1;
    public int sizeXxxl = 1;
    public int sizeHuge = 1;
    public int sizeMax = 1;

    public String signKey = ApiConfig.SIGN_KEY;
}
