package com.cyrivia.cyrivia.model;

/**
 * One entry of the home menu: title, description and drawable id.
 */
public class ContenidoMain {
    private String titulo;
    private String descripcion;
    private int imagen;

    public ContenidoMain(String titulo, String descripcion, int imagen) {
        this.titulo = titulo;
        this.descripcion = descripcion;
        this.imagen = imagen;
    }

    public String getTitulo() {
        return titulo;
    }

    public String getDescripcion() {
        return descripcion;
    }

    public int getImagen() {
        return imagen;
    }
}
