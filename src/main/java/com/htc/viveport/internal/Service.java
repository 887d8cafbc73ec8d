package com.htc.viveport.internal;

import android.content.Context;
import android.content.Intent;

import com.htc.store.licensing.ILicensingService;

/**
 * The store the SDK works with.
 */
public class Service {

    static final String STORE_PACKAGE = "com.htc.vpc";

    public enum Compatibility {
        /** The store is installed and offers its licensing service. */
        COMPATIBLE,
        /** No store with a licensing service is installed. */
        STORE_NOT_INSTALLED
    }

    public static class Checker {
        public static Compatibility checkCompatibility(Context context) {
            Intent intent = new Intent(ILicensingService.ACTION).setPackage(STORE_PACKAGE);
            return context.getPackageManager().resolveService(intent, 0) != null
                    ? Compatibility.COMPATIBLE : Compatibility.STORE_NOT_INSTALLED;
        }
    }
}
