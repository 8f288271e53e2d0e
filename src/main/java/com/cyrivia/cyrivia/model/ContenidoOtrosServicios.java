/*
 * Bundles a service name, an image string and a JSONObject of parameters; the constructor sets all
 * three, and the setters can swap each one.
 */
package com.cyrivia.cyrivia.model;

import org.json.JSONObject;

public class ContenidoOtrosServicios {
    private String nombre;
    private String img_servicio;
    /**
     * Only the reference is kept, so changes made to the object after construction, or through
     * getParams, show up here too.
     */
    private JSONObject params;

    public ContenidoOtrosServicios(String nombre, String img_servicio, JSONObject params) {
        this.nombre = nombre;
        this.img_servicio = img_servicio;
        this.params = params;
    }

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public String getImg_servicio() {
        return img_servicio;
    }

    public void setImg_servicio(String img_servicio) {
        this.img_servicio = img_servicio;
    }

    public JSONObject getParams() {
        return params;
    }

    public void setParams(JSONObject params) {
        this.params = params;
    }
}
