// Stand-in for the com.kernal plate/VIN recognition SDK (a device SDK, not served by a registry): its licence refuses every key.
package com.kernal.plateid;

/** Recognition thresholds, default province and the special plate kinds to recognise. */
public class PlateCfgParameter {

    public int nOCR_Th;
    public int nPlateLocate_Th;
    public String szProvince;
    public int individual;
    public int tworowyellow;
    public int armpolice;
    public int tworowarmy;
    public int tractor;
    public int embassy;
    public int armpolice2;
    public int consulate;
    public int newEnergy;
}
