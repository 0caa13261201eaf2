// Stand-in for the MSA OAID SDK's IIdentifierListener (a device service).
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {
    void onSupport(IdSupplier supplier);
}
