/*
 * Holds one plan entry as a mutable bean: the constructor fills all seven fields in argument
 * order, and each getter and setter pair reads or replaces a single field without any checks.
 */
package com.cyrivia.cyrivia.model;

public class ContenidoAmigoIlimitado {
    private String titulo;
    private String descripcion;
    /**
     * Amount, data and validity are kept as text, so whatever format the caller supplies is kept
     * as is, and nothing here parses or validates it.
     */
    private String monto;
    private String datos;
    private String vigencia;
    /**
     * Both int fields are stored exactly as passed; nothing here checks their range or ties
     * indexItem to the size of any list.
     */
    private int indexItem;
    private int imgRedes;

    public ContenidoAmigoIlimitado(String titulo, String descripcion, String monto, String datos, String vigencia, int indexItem, int imgRedes) {
        this.titulo = titulo;
        this.descripcion = descripcion;
        this.monto = monto;
        this.datos = datos;
        this.vigencia = vigencia;
        this.indexItem = indexItem;
        this.imgRedes = imgRedes;
    }

    public String getTitulo() {
        return titulo;
    }

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public void setDescripcion(String descripcion) {
        this.descripcion = descripcion;
    }

    public String getMonto() {
        return monto;
    }

    public void setMonto(String monto) {
        this.monto = monto;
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

    public int getIndexItem() {
        return indexItem;
    }

    public void setIndexItem(int indexItem) {
        this.indexItem = indexItem;
    }

    public int getImgRedes() {
        return imgRedes;
    }

    public void setImgRedes(int imgRedes) {
        this.imgRedes = imgRedes;
    }
}
