package com.cyrivia.cyrivia.model;

/**
 * A SIM of a point of sale's inventory.
 */
public class ContenidoListaSim {
    private String iccid;
    private String numero;

    public ContenidoListaSim(String iccid, String numero) {
        this.iccid = iccid;
        this.numero = numero;
    }

    public String getIccid() {
        return iccid;
    }

    public String getNumero() {
        return numero;
    }
}
