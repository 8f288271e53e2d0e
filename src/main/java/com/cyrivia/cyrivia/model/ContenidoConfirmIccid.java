package com.cyrivia.cyrivia.model;

/**
 * A captured ICCID, or a range stored as "start*n", waiting to be transferred.
 */
public class ContenidoConfirmIccid {
    private String iccid;

    public ContenidoConfirmIccid(String iccid) {
        this.iccid = iccid;
    }

    public String getIccid() {
        return iccid;
    }
}
