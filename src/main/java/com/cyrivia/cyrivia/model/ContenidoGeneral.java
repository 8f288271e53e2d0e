/*
 * Pairs a title string with an int image value; the constructor sets both, and the setters replace
 * them without validation.
 */
package com.cyrivia.cyrivia.model;

public class ContenidoGeneral {
    private String titulo;
    /**
     * Stored as passed, with no range check.
     */
    private int imgGeneral;

    public ContenidoGeneral(String titulo, int imgGeneral) {
        this.titulo = titulo;
        this.imgGeneral = imgGeneral;
    }

    public String getTitulo() {
        return titulo;
    }

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }

    public int getImgGeneral() {
        return imgGeneral;
    }

    public void setImgGeneral(int imgGeneral) {
        this.imgGeneral = imgGeneral;
    }
}
