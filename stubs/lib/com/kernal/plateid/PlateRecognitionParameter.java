// Stand-in for the com.kernal plate/VIN recognition SDK (a device SDK, not served by a registry): its licence refuses every key.
package com.kernal.plateid;

/** One frame to recognise, with the licence key and the area to search. */
public class PlateRecognitionParameter {

    public static class PlateIDCfg {
        public int scale;
        public int bRotate;
        public int left;
        public int right;
        public int top;
        public int bottom;
    }

    public String devCode;
    public int width;
    public int height;
    public byte[] picByte;
    public PlateIDCfg plateIDCfg = new PlateIDCfg();
}
