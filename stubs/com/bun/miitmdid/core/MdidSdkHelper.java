// Stand-in for the MSA OAID SDK's MdidSdkHelper (a device service). The device's OAID is the system
// property "msa.oaid"; a device without one is not supported.
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.pojo.IdSupplierImpl;

public class MdidSdkHelper {
    static final int INIT_OK = 1008610;
    static final int DEVICE_NOT_SUPPORTED = 1008612;
    static final int CERT_INVALID = 1008616;

    private static boolean certValid;
    private static long timeoutMs;

    public static boolean InitCert(Context context, String cert) {
        certValid = cert != null && !cert.isEmpty();
        return certValid;
    }

    public static void setGlobalTimeout(long millis) {
        timeoutMs = millis;
    }

    public static int InitSdk(Context context, boolean logOn, boolean withOaid, boolean withVaid, boolean withAaid,
                              IIdentifierListener listener) {
        if (!certValid) {
            return CERT_INVALID;
        }
        String oaid = System.getProperty("msa.oaid", "");
        if (oaid.isEmpty()) {
            return DEVICE_NOT_SUPPORTED;
        }
        listener.onSupport(new IdSupplierImpl(oaid));
        return INIT_OK;
    }
}
