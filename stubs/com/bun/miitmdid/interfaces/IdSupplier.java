// Stand-in for the MSA OAID SDK's IdSupplier (a device service).
package com.bun.miitmdid.interfaces;

public interface IdSupplier {
    String getOAID();
}
