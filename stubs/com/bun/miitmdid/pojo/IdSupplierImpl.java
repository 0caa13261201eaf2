// Stand-in for the MSA OAID SDK's IdSupplierImpl (a device service): the no-argument form has no OAID.
package com.bun.miitmdid.pojo;

import com.bun.miitmdid.interfaces.IdSupplier;

public class IdSupplierImpl implements IdSupplier {
    private final String oaid;

    public IdSupplierImpl() {
        this("");
    }

    public IdSupplierImpl(String oaid) {
        this.oaid = oaid;
    }

    @Override
    public String getOAID() {
        return oaid;
    }
}
