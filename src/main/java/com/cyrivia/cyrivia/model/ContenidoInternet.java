/*
 * Holds one internet package entry as a mutable bean: the constructor sets all six fields in
 * argument order, and each getter and setter pair reads or replaces one field without checks.
 */
package com.cyrivia.cyrivia.model;

public class ContenidoInternet {
    private String titulo;
    /**
     * Cost, data, validity and social-network text are all Strings, so values keep whatever format
     * the caller gives them and are never parsed here.
     */
    private String costo;
    private String datos;
    private String vigencia;
    private String redesSociales;
    /**
     * Copied straight from the constructor; nothing ties it to a list size or rejects negative
     * values.
     */
    private int indexItem;

    public ContenidoInternet(String titulo, String costo, String datos, String vigencia, String redesSociales, int indexItem) {
        this.titulo = titulo;
        this.costo = costo;
        this.datos = datos;
        this.vigencia = vigencia;
        this.redesSociales = redesSociales;
        this.indexItem = indexItem;
    }

    public String getTitulo() {
        return titulo;
    }

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }

    public String getCosto() {
        return costo;
    }

    public void setCosto(String costo) {
        this.costo = costo;
    }

    public String getDatos() {
        return datos;
    }

    public void setDatos(String datos) {
        this.datos = datos;
    }

    public String getVigencia() {
        return vigencia;
    }

    public void setVigencia(String vigencia) {
        this.vigencia = vigencia;
    }

    public String getRedesSociales() {
        return redesSociales;
    }

    public void setRedesSociales(String redesSociales) {
        this.redesSociales = redesSociales;
    }

    public int getIndexItem() {
        return indexItem;
    }

    public void setIndexItem(int indexItem) {
        this.indexItem = indexItem;
    }
}
