/*
 * Holds two static base-address constants that share the same value.
 */
package com.cyrivia.cyrivia.model;

public class ValoresGlobales {
    public static final String urlWS = "http://ws-host.example:3380/";
    public static final String urlImgServicios = "http://ws-host.example:3380/";
}
