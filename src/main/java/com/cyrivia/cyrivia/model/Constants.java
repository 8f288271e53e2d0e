package com.cyrivia.cyrivia.model;

/**
 * Relative action paths for the portal. Each path starts with "index.php" and no slash, while
 * ROOT_URL ends with one, so joining ROOT_URL and a path by plain concatenation gives exactly one
 * slash between them.
 */
public class Constants {

    /**
     * Keep the trailing slash, or every address built by joining this with a path would run the
     * host straight into "index.php".
     */
    public static final String ROOT_URL = "https://portal-host.example/";
    /**
     * Every path already carries its own "?ACTION=" query, so any further parameter added to one
     * of these must start with "&", not "?".
     */
    public static final String URL_LOGIN = "index.php?ACTION=PYXTER_CYRIVIA_EXT1_EXT:C5A.EXT.SHARED.LOGIN.INICIO_SESION";
    public static final String URL_EXISTE_SIM = "index.php?ACTION=PYXTER_CYRIVIA_EXT1_EXT:C5A.EXT.OPERACION.EXISTE_SIM";
    public static final String URL_OBTENER_SIM_ACTIVACION = "index.php?ACTION=PYXTER_CYRIVIA_EXT1_EXT:C5A.EXT.CONTROL.DOCUMENTOS.OBTENER_SIM_ACTIVACION";
    public static final String URL_OBTENER_MONTOS = "index.php?ACTION=PYXTER_CYRIVIA_EXT1_EXT:C5A.EXT.CONTROL.DOCUMENTOS.OBTENER_MONTOS";
    public static final String URL_VENTA_TELCEL = "index.php?ACTION=PYXTER_CYRIVIA_EXT1_EXT:C5A.EXT.CONTROL.DOCUMENTOS.VENTA";
    public static final String URL_VENTA_INTERNET = "index.php?ACTION=PYXTER_CYRIVIA_EXT1_EXT:C5A.EXT.CONTROL.DOCUMENTOS.VENTA.INTERNET";
    public static final String URL_VENTA_AMIGO = "index.php?ACTION=PYXTER_CYRIVIA_EXT1_EXT:C5A.EXT.CONTROL.DOCUMENTOS.VENTA.AMIGO_SIN_LIMITE";
    public static final String URL_AMIGO_ILIMITADO = "index.php?ACTION=PYXTER_CYRIVIA_EXT1_EXT:C5A.EXT.CONTROL.DOCUMENTOS.VENTA.AMIGO_SIN_LIMITE_CAPTURAR";
    public static final String URL_PAQUETE_INTERNET = "index.php?ACTION=PYXTER_CYRIVIA_EXT1_EXT:C5A.EXT.CONTROL.DOCUMENTOS.VENTA.INTERNET_CAPTURAR";
    public static final String URL_RECUPERA_CONTRASENA = "index.php?ACTION=PYXTER_CYRIVIA_EXT1_EXT:C5A.EXT.SHARED.LOGIN.RECUPERAR_CONTRASENA";
    public static final String URL_CAMBIA_CONTRASENA = "index.php?ACTION=PYXTER_CYRIVIA_EXT1_EXT:C5A.EXT.ARBOL.USUARIOS.GUARDAR_CONTRASENA";
    public static final String URL_CADUCA_CONTRASENA = "index.php?ACTION=PYXTER_CYRIVIA_EXT1_EXT:C5A.EXT.ARBOL.USUARIOS.CAMBIAR_CONTRASENA_CADUCA";
    /**
     * URL_TRASPASO sits under CONTROL.DOCUMENTOS while URL_TRASPASO_SIMS sits under OPERACION, so
     * they name different actions and are not interchangeable.
     */
    public static final String URL_TRASPASO = "index.php?ACTION=PYXTER_CYRIVIA_EXT1_EXT:C5A.EXT.CONTROL.DOCUMENTOS.TRASPASO";
    public static final String URL_OBTENER_SIMS = "index.php?ACTION=PYXTER_CYRIVIA_EXT1_EXT:C5A.EXT.OPERACION.OBTENER_SIMS";
    public static final String URL_INVENTARIO_PRODUCTOS = "index.php?ACTION=PYXTER_CYRIVIA_EXT1_EXT:C5A.EXT.REPORTES.INVENTARIO_PRODUCTOS";

    //PAGAR SERVICIOS...
    public static final String URL_OTROS_SERVICIOS = "index.php?ACTION=PYXTER_CYRIVIA_EXT1_EXT:C5A.EXT.CONTROL.DOCUMENTOS.OTROS_SERVICIOS.OBTENER_SERVICIOS";
    public static final String URL_PAGAR_SERVICIO = "index.php?ACTION=PYXTER_CYRIVIA_EXT1_EXT:C5A.EXT.CONTROL.DOCUMENTOS.OTROS_SERVICIOS.PAGAR";

    /*
    ----- INFORME DE TRANSFERENCIAS -----
    URL_LISTADO_USUARIOS:------> este servicio se llama para obtener el listado de usuarios
    URL_LISTADO_PRODUCTOS:-----> este servicio se llama para obtener el listado de productos
    URL_TRASPASO_SIMS:---------> este servicio es para realizar el traspaso de SIMs
    URL_ENVIA_CORREO_TRASPASO:-> este servicio es para enviar el correo del traspaso

     */
    public static final String URL_LISTADO_USUARIOS = "index.php?ACTION=PYXTER_CYRIVIA_EXT1_EXT:C5A.EXT.ARBOL.PUNTOS_VENTA.LISTADO";
    public static final String URL_LISTADO_USUARIOS_INVENTARIO = "index.php?ACTION=PYXTER_CYRIVIA_EXT1_EXT:C5A.EXT.OPERACION.LISTADO_USUARIOS_INVENTARIO";
    public static final String URL_LISTADO_PRODUCTOS = "index.php?ACTION=PYXTER_CYRIVIA_EXT1_EXT:C5A.EXT.OPERACION.LISTADO_PRODUCTOS";
    public static final String URL_TRASPASO_SIMS = "index.php?ACTION=PYXTER_CYRIVIA_EXT1_EXT:C5A.EXT.OPERACION.TRASPASO_SIMS";
    public static final String URL_ENVIA_CORREO_TRASPASO = "index.php?ACTION=PYXTER_CYRIVIA_EXT1_EXT:C5A.EXT.OPERACION.CORREO_TRASPASO";
    public static final String URL_USUARIOS = "index.php?ACTION=PYXTER_CYRIVIA_EXT1_EXT:C5A.EXT.ARBOL.PUNTOS_VENTA.AGREGAR";
    /*
    ----- INFORME DE REPORTES -----
    URL_USUARIOS_REPORTE:--------- este servicio se llama para mostrar el reporte de Usuarios
    URL_ACTIVACIONES_REPORTE:----- este servicio se llama para mostrar el reporte de activaciones
    URL_BONIFICACIONES_REPORTE:--- este servicio se llama para mostrar el reporte de bonificaciones
    URL_TRASPASOS_ENVIADOS_REPORTE:este servicio se llama para mostrar el reporte de Traspasos Enviados
    URL_INVENTARIO_REPORTE:------- este servicio se llama para mostrar el reporte de inventario
    URL_MI_FAMILIA_REPORTE:------- este servicio se llama para mostrar el reporte de Mi Familia
     */
    public static final String URL_USUARIOS_REPORTE = "index.php?ACTION=PYXTER_CYRIVIA_EXT1_EXT:C5A.EXT.REPORTES.USUARIOS";
    public static final String URL_ACTIVACIONES_REPORTE = "index.php?ACTION=PYXTER_CYRIVIA_EXT1_EXT:C5A.EXT.REPORTES.ACTIVACIONES";
    public static final String URL_BONIFICACIONES_REPORTE = "index.php?ACTION=PYXTER_CYRIVIA_EXT1_EXT:C5A.EXT.REPORTES.BONIFICACIONES";
    public static final String URL_TRASPASOS_ENVIADOS_REPORTE = "index.php?ACTION=PYXTER_CYRIVIA_EXT1_EXT:C5A.EXT.REPORTES.TRASPASOS_ENVIADOS";
    public static final String URL_INVENTARIO_REPORTE = "index.php?ACTION=PYXTER_CYRIVIA_EXT1_EXT:C5A.EXT.REPORTES.INVENTARIO";
    public static final String URL_MI_FAMILIA_REPORTE = "index.php?ACTION=PYXTER_CYRIVIA_EXT1_EXT:C5A.EXT.REPORTES.MI_FAMILIA";
    public static final String URL_VENTAS_REPORTE = "index.php?ACTION=PYXTER_CYRIVIA_EXT1_EXT:C5A.EXT.REPORTES.VENTAS";
    public static final String URL_VISITAS_REPORTE = "index.php?ACTION=PYXTER_CYRIVIA_EXT1_EXT:C5A.EXT.REPORTES.VISITAS";
    public static final String URL_ESTADO_CUENTA_REPORTE = "index.php?ACTION=PYXTER_CYRIVIA_EXT1_EXT:C5A.EXT.REPORTES.ESTADO_CUENTA";
    public static final String URL_NUEVA_VISITA_REPORTE = "index.php?ACTION=PYXTER_CYRIVIA_EXT1_EXT:C5A.EXT.REPORTES.NUEVA_VISITA";


    /*
     * ---- VISITAS ----
     */
    public static final String URL_REGISTRAR_VISITA = "index.php?ACTION=PYXTER_CYRIVIA_EXT1_EXT:C5A.EXT.OPERACION.REGISTRAR_VISITA";
    /**
     * This and URL_ACTIVACION_CHIP_ANTIGUO hold the same action text. Editing one leaves the other
     * pointing at the old action, so change both together if they must stay aligned.
     */
    public static final String URL_ACTIVACION = "index.php?ACTION=PYXTER_CYRIVIA_EXT1_EXT:C5A.EXT.OPERACION.ACTIVAR_SIM_VIEJO";
    public static final String URL_LISTADO_TRASPASOS = "index.php?ACTION=PYXTER_CYRIVIA_EXT1_EXT:C5A.EXT.CONTROL.DOCUMENTOS.OBTENER_TRASPASOS";
    public static final String URL_ACTIVACION_CHIP_ANTIGUO = "index.php?ACTION=PYXTER_CYRIVIA_EXT1_EXT:C5A.EXT.OPERACION.ACTIVAR_SIM_VIEJO";
    public static final String URL_CONSULTAR_SALDO = "index.php?ACTION=PYXTER_CYRIVIA_EXT1_EXT:C5A.EXT.REPORTES.CONSULTAR_SALDO";
}
