// Stand-in for the com.kernal plate/VIN recognition SDK (a device SDK, not served by a registry): its licence refuses every key.
package com.kernal.vinparseengine;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/** Decodes a VIN into a list of named fields (27 of them); without a licence every field is empty. */
public class VinParseInfo {

    private static final int FIELD_COUNT = 27;

    public VinParseInfo(Context context) {
    }

    public List<HashMap<String, String>> getVinParseInfo(String key, String vin) {
        // No key is accepted, so each field comes back without a value.
        List<HashMap<String, String>> info = new ArrayList<HashMap<String, String>>();
        for (int i = 0; i < FIELD_COUNT; i++) {
            info.add(new HashMap<String, String>());
        }
        return info;
    }
}
