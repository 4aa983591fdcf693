package com.norvomex.aituner;

/**
 * The app's shared services, all static.
 */
public class ServiceMethods {

    // AUDIO2SPECTRUM-BEGIN (owned by the pipeline work)
    public static float[] audio2Spectrum(short[] buffData) {
        return null;
    }
    // AUDIO2SPECTRUM-END
}
