/*
 * Declares the form-encoded HTTP contract between the app and one back-end script. Every method is
 * a POST to index.php whose ACTION query value selects the server operation, and every response
 * comes back as a Gson JsonObject for the caller to read. Arguments travel as named form fields,
 * so the server sees the @Field key, not the Java parameter name or position. Apart from
 * loginUser, recuperaContrasena and caducaContrasena, every method also sends USUARIO_ID and
 * FECHA_HORA, so callers need a user id before using them. Several operations come in pairs: one
 * call with only the session fields or BOLSA posts to a CAPTURAR or OBTENER action, and a sibling
 * call posting DESTINO, MONTO and NIP targets the related action.
 */
package com.cyrivia.cyrivia.network;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * Retrofit turns this interface into a client through Retrofit.create, and the interface itself
 * declares no state. Calling a method only builds a Call. No request is sent until execute() or
 * enqueue() runs, and each Call can run once, so a retry needs clone(). The POST paths are
 * relative and resolve against the base URL the Retrofit instance was built with. That instance
 * must carry a converter able to produce Gson's JsonObject, otherwise Retrofit rejects the method
 * when it is first invoked.
 */
public interface Api {

    //INICIO DE SESION
    @FormUrlEncoded
    @POST("index.php?ACTION=PYXTER_CYRIVIA_EXT1_EXT:C5A.EXT.SHARED.LOGIN.INICIO_SESION")
    Call<JsonObject> loginUser(
            @Field("USUARIO") String usuario,
            @Field("CONTRASENA") String contrasena);

    //USUARIO DATOS
    @FormUrlEncoded
    @POST("index.php?ACTION=PYXTER_CYRIVIA_EXT1_EXT:C5A.EXT.CONTROL.DOCUMENTOS.VENTA.INTERNET_CAPTURAR")
    Call<JsonObject> paqueteInternet(@Field("USUARIO_ID") String usuarioID,
                                     @Field("FECHA_HORA")String fechaHora);

    //VALIDAR ICCID
    @FormUrlEncoded
    @POST("index.php?ACTION=PYXTER_CYRIVIA_EXT1_EXT:C5A.EXT.CONTROL.DOCUMENTOS.OBTENER_SIM_ACTIVACION")
    Call<JsonObject> obtenerSimActivacion(@Field("ICCID") String iccid,
                                          @Field("USUARIO_ID") String usuarioID,
                                          @Field("FECHA_HORA")String fechaHora);

    //RECUPERAR CONTRASENIA
    @FormUrlEncoded
    @POST("index.php?ACTION=PYXTER_CYRIVIA_EXT1_EXT:C5A.EXT.SHARED.LOGIN.RECUPERAR_CONTRASENA")
    Call<JsonObject> recuperaContrasena(@Field("NUMERO") String numero,
                                        @Field("NIP") String nip,
                                        @Field("APP") String app);

    //OBTENER SIMS
    @FormUrlEncoded
    @POST("index.php?ACTION=PYXTER_CYRIVIA_EXT1_EXT:C5A.EXT.OPERACION.OBTENER_SIMS")
    Call<JsonObject> obtenerSims(@Field("USUARIO") String usuario,
                                 @Field("USUARIO_ID") String usuarioID,
                                 @Field("FECHA_HORA")String fechaHora);

    //CAMBIAR CLAVE
    @FormUrlEncoded
    @POST("index.php?ACTION=PYXTER_CYRIVIA_EXT1_EXT:C5A.EXT.ARBOL.USUARIOS.GUARDAR_CONTRASENA")
    Call<JsonObject> cambiaContrasena(@Field("CONTRASENA_ACTUAL") String contrasenaActual,
                                      @Field("CONTRASENA_NUEVA") String contrasenaNueva,
                                      @Field("CONTRASENA_NUEVA_COMPARAR") String contrasenaNuevaCompara,
                                      @Field("NIP") String nip,
                                      @Field("USUARIO_ID") String usuarioID,
                                      @Field("FECHA_HORA")String fechaHora);

    //CAMBIAR CONTRASENIA POR CADUCA
    @FormUrlEncoded
    @POST("index.php?ACTION=PYXTER_CYRIVIA_EXT1_EXT:C5A.EXT.ARBOL.USUARIOS.CAMBIAR_CONTRASENA_CADUCA")
    Call<JsonObject> caducaContrasena(@Field("CONTRASENA_ACTUAL") String contrasenaActual,
                                       @Field("CONTRASENA_NUEVA") String contrasenaNueva,
                                       @Field("CONTRASENA_NUEVA_COMPARAR") String contrasenaNuevaCompara,
                                       @Field("NUMERO_DE_TELEFONO") String numero_actual,
                                       @Field("NIP") String nip);

    //OBTENER LISTADO DE USUARIOS
    @FormUrlEncoded
    @POST("index.php?ACTION=PYXTER_CYRIVIA_EXT1_EXT:C5A.EXT.OPERACION.LISTADO_USUARIOS_INVENTARIO")
    Call<JsonObject> listadoUsuariosInventario(@Field("USUARIO_ID") String usuarioID,
                                              @Field("FECHA_HORA")String fechaHora);


    ////////////////// REPORTES LISTADOS
    //VISITAS
    @FormUrlEncoded
    @POST("index.php?ACTION=PYXTER_CYRIVIA_EXT1_EXT:C5A.EXT.REPORTES.VISITAS")
    Call<JsonObject> visitasReporte(@Field("CODIGO") String codigo,
                                    @Field("FECHA_INICIO") String fechaInicio,
                                    @Field("FECHA_FIN") String fechaFin,
                                    @Field("USUARIO_ID") String usuario_id,
                                    @Field("FECHA_HORA") String fechaHora);
    //NUEVA VISITA
    @FormUrlEncoded
    @POST("index.php?ACTION=PYXTER_CYRIVIA_EXT1_EXT:C5A.EXT.REPORTES.NUEVA_VISITA")
    Call<JsonObject> nuevaVisitaReporte(@Field("USUARIO_ID") String usuario_id,
                                        @Field("FECHA_HORA") String fechaHora,
                                        @Field("FECHA_INICIO") String fechaInicio,
                                        @Field("FECHA_FIN") String fechaFin);
    //MI FAMILIA
    @FormUrlEncoded
    @POST("index.php?ACTION=PYXTER_CYRIVIA_EXT1_EXT:C5A.EXT.REPORTES.MI_FAMILIA")
    Call<JsonObject> miFamiliaReporte(@Field("ID_NODO") String idNodo,
                                      @Field("PERIODO_INICIO") String periodoInicio,
                                      @Field("PERIODO_FIN")String periodoFin,
                                      @Field("BOLSA")String bolsa,
                                      @Field("USUARIO_ID") String usuario_id,
                                      @Field("FECHA_HORA") String fechaHora);
    //TRASPASOS ENVIADOS
    @FormUrlEncoded
    @POST("index.php?ACTION=PYXTER_CYRIVIA_EXT1_EXT:C5A.EXT.REPORTES.TRASPASOS_ENVIADOS")
    Call<JsonObject> traspasosReporte(@Field("ID_NODO") String idNodo,
                                      @Field("PERIODO_INICIO") String periodoInicio,
                                      @Field("PERIODO_FIN") String periodoFin,
                                      @Field("BOLSA") String bolsa,
                                      @Field("USUARIO_ID") String usuario_id,
                                      @Field("FECHA_HORA") String fechaHora);
    //ESTADO DE CUENTA
    @FormUrlEncoded
    @POST("index.php?ACTION=PYXTER_CYRIVIA_EXT1_EXT:C5A.EXT.REPORTES.ESTADO_CUENTA")
    Call<JsonObject> estadoCuentaReporte(@Field("ID_NODO") String idNodo,
                                         @Field("PERIODO_INICIO") String periodoInicio,
                                         @Field("PERIODO_FIN") String periodoFin,
                                         @Field("BOLSA") String bolsa,
                                         @Field("USUARIO_ID") String usuario_id,
                                         @Field("FECHA_HORA") String fechaHora);
    //BONIFICACIONES
    @FormUrlEncoded
    @POST("index.php?ACTION=PYXTER_CYRIVIA_EXT1_EXT:C5A.EXT.REPORTES.BONIFICACIONES")
    Call<JsonObject> bonificacionesReporte(@Field("PERIODO_INICIO") String periodoInicio,
                                           @Field("PERIODO_FIN")String periodoFin,
                                           @Field("USUARIO_ID") String usuario_id,
                                           @Field("FECHA_HORA") String fechaHora);
    //USUARIOS
    @FormUrlEncoded
    @POST("index.php?ACTION=PYXTER_CYRIVIA_EXT1_EXT:C5A.EXT.REPORTES.USUARIOS")
    Call<JsonObject> usuariosReporte(@Field("CODIGO") String codigo,
                                     @Field("USUARIO_ID") String usuario_id,
                                     @Field("FECHA_HORA") String fechaHora);
    //ACTIVACIONES
    @FormUrlEncoded
    @POST("index.php?ACTION=PYXTER_CYRIVIA_EXT1_EXT:C5A.EXT.REPORTES.ACTIVACIONES")
    Call<JsonObject> activacionesReporte(@Field("FECHA_INICIAL") String fechaInicial,
                                         @Field("FECHA_FINAL") String fechaFinal,
                                         @Field("USUARIO_ID") String usuario_id,
                                         @Field("FECHA_HORA")String fechaHora);
    //VENTAS
    @FormUrlEncoded
    @POST("index.php?ACTION=PYXTER_CYRIVIA_EXT1_EXT:C5A.EXT.REPORTES.VENTAS")
    Call<JsonObject> ventasReporte(@Field("ID_NODO") String idNodo,
                                   @Field("PERIODO_INICIO") String periodoInicio,
                                   @Field("PERIODO_FIN")String periodoFin,
                                   @Field("BOLSA")String bolsa,
                                   @Field("USUARIO_ID") String usuario_id,
                                   @Field("FECHA_HORA") String fechaHora);
    //INVENTARIO
    @FormUrlEncoded
    @POST("index.php?ACTION=PYXTER_CYRIVIA_EXT1_EXT:C5A.EXT.REPORTES.INVENTARIO")
    Call<JsonObject> inventarioReporte(@Field("USUARIO_BUSCAR") String usuarioBuscar,
                                       @Field("ICCID") String iccid,
                                       @Field("USUARIO_ID")String usuarioID,
                                       @Field("FECHA_HORA")String fecha_hora);
    //CONSULTAR SALDO
    @FormUrlEncoded
    @POST("index.php?ACTION=PYXTER_CYRIVIA_EXT1_EXT:C5A.EXT.REPORTES.CONSULTAR_SALDO")
    Call<JsonObject> consultarSaldo(@Field("NIP") String nip,
                                    @Field("BOLSA")String bolsa,
                                    @Field("USUARIO_ID")String usuarioID,
                                    @Field("FECHA_HORA")String fecha_hora);

    //INVENTARIO PRODUCTOS Y SERVICIOS
    @FormUrlEncoded
    @POST("index.php?ACTION=PYXTER_CYRIVIA_EXT1_EXT:C5A.EXT.REPORTES.INVENTARIO_PRODUCTOS")
    Call<JsonObject> inventarioProductos(@Field("DESTINO")String destino,
                                         @Field("USUARIO_ID")String usuarioID,
                                         @Field("FECHA_HORA")String fecha_hora);




    ////////////////// LISTADO DE LOS USUARIOS DEL PUNTO DE VENTA
    @FormUrlEncoded
    @POST("index.php?ACTION=PYXTER_CYRIVIA_EXT1_EXT:C5A.EXT.ARBOL.PUNTOS_VENTA.LISTADO")
    Call<JsonObject> listadoUsuarios(@Field("DATOS_USER_LOGUEADO") String datos_user_logueados,
                                     @Field("USUARIO_ID") String usuario_id,
                                     @Field("FECHA_HORA") String fecha_hora);
    /**
     * Adds a point of sale through the ARBOL.PUNTOS_VENTA.AGREGAR action. TRASPASO and the three
     * PORCENTAJE fields go out exactly as the caller formats them. LATITUD and LONGITUD are boxed
     * Doubles that Retrofit by default writes with Double.toString, so 19.4326 goes out as
     * LATITUD=19.4326 and 0.0001 as 1.0E-4. A null for any argument, including either coordinate,
     * drops that key from the body rather than sending an empty value.
     */
    @FormUrlEncoded
    @POST("index.php?ACTION=PYXTER_CYRIVIA_EXT1_EXT:C5A.EXT.ARBOL.PUNTOS_VENTA.AGREGAR")
    Call<JsonObject>usuarios(@Field("NOMBRE") String nombre,
                             @Field("CODIGO")String codigo,
                             @Field("TRASPASO")String traspaso,
                             @Field("PORCENTAJE_RECARGA")String porz_recarga,
                             @Field("PORCENTAJE_TELCEL")String porz_telcel,
                             @Field("PORCENTAJE_MULTIMARCAS")String porz_multimarcas,
                             @Field("LATITUD")Double latitud,
                             @Field("LONGITUD")Double longitud,
                             @Field("DIRECCION")String direccion,
                             @Field("NIP")String nip,
                             @Field("USUARIO_ID")String usuario_id,
                             @Field("FECHA_HORA") String fecha_hora);

    //ACTIVACIONES
    @FormUrlEncoded
    @POST("index.php?ACTION=PYXTER_CYRIVIA_EXT1_EXT:C5A.EXT.OPERACION.ACTIVAR_SIM_VIEJO")
    Call<JsonObject>activacionSims(@Field("NIP")String nip,
                                   @Field("NUMERO")String numero,
                                   @Field("USUARIO_ID")String usuario_id,
                                   @Field("FECHA_HORA") String fecha_hora);
    //ACTIVACION CHIP ANTIGUO
    @FormUrlEncoded
    @POST("index.php?ACTION=PYXTER_CYRIVIA_EXT1_EXT:C5A.EXT.OPERACION.ACTIVAR_SIM_VIEJO")
    Call<JsonObject>activacionChipAntiguo(@Field("NIP")String nip,
                                   @Field("NUMERO")String numero,
                                   @Field("USUARIO_ID")String usuario_id,
                                   @Field("FECHA_HORA") String fecha_hora);

    //TRASPASO DE SIMS
    @FormUrlEncoded
    @POST("index.php?ACTION=PYXTER_CYRIVIA_EXT1_EXT:C5A.EXT.OPERACION.TRASPASO_SIMS")
    Call<JsonObject>traspasoSims(@Field("USUARIO") String usuario,
                                 @Field("FECHA_HORA_REGISTRO") String fecha_hora_actual,
                                 @Field("GEOPOSICION") String geoposicion,
                                 @Field("ICCID") String iccid,
                                 @Field("USUARIO_ID")String usuario_id,
                                 @Field("FECHA_HORA") String fecha_hora);

    //ESTABLECER VISITAS
    @FormUrlEncoded
    @POST("index.php?ACTION=PYXTER_CYRIVIA_EXT1_EXT:C5A.EXT.OPERACION.REGISTRAR_VISITA")
    Call<JsonObject>registrarVisita(@Field("NODO") String nodo,
                                    @Field("FECHA_HORA_VISITA") String fecha_hora,
                                    @Field("GEOPOSICION") String geoposicion,
                                    @Field("USUARIO_ID")String usuario_id,
                                    @Field("FECHA_HORA") String fecha_hora_actual);

    //CORREOS ENVIADOS
    @FormUrlEncoded
    @POST("index.php?ACTION=PYXTER_CYRIVIA_EXT1_EXT:C5A.EXT.OPERACION.CORREO_TRASPASO")
    Call<JsonObject>enviaCorreoTraspaso(@Field("CORREO") String correoCliente,
                                        @Field("DOCUMENTO") String documento,
                                        @Field("USUARIO_ID") String usuario_id,
                                        @Field("FECHA_HORA") String fecha_hora);

    ///////////////// LISTADOS DEL USUARIO
    @FormUrlEncoded
    @POST("index.php?ACTION=PYXTER_CYRIVIA_EXT1_EXT:C5A.EXT.CONTROL.DOCUMENTOS.OBTENER_TRASPASOS")
    Call<JsonObject>listadoTraspasos(@Field("BOLSA")String bolsa,
                                     @Field("USUARIO_ID")String usuarioID,
                                     @Field("FECHA_HORA")String fecha_hora);

    /**
     * Shares its three keys with listadoTraspasos and otrosServicios, and only the ACTION differs.
     * Calling one of these in place of another still compiles and sends a well-formed request, but
     * to the wrong operation. BOLSA is forwarded as given, and a null BOLSA omits the key.
     */
    @FormUrlEncoded
    @POST("index.php?ACTION=PYXTER_CYRIVIA_EXT1_EXT:C5A.EXT.CONTROL.DOCUMENTOS.OBTENER_MONTOS")
    Call<JsonObject>obtenerMontos(@Field("BOLSA")String bolsa,
                                @Field("USUARIO_ID")String usuarioID,
                                @Field("FECHA_HORA")String fecha_hora);

    /**
     * Sends only USUARIO_ID and FECHA_HORA. Unlike list calls that take USUARIO or BOLSA, the
     * request carries no filter, so any narrowing of the result can come only from the user id the
     * server receives.
     */
    @FormUrlEncoded
    @POST("index.php?ACTION=PYXTER_CYRIVIA_EXT1_EXT:C5A.EXT.OPERACION.LISTADO_PRODUCTOS")
    Call<JsonObject>listadoProductos(@Field("USUARIO_ID")String usuarioID,
                                     @Field("FECHA_HORA")String fecha_hora);

    /**
     * This is the only sale call that sends ESQUEMA_CYRIVIA. Apart from that it has the same
     * keys as ventaInternet, ventaAmigo and traspaso. MONTO is a String and is passed through
     * without conversion, so "100.50" goes out as MONTO=100.50. Any rounding or decimal format is
     * the caller's job.
     */
    @FormUrlEncoded
    @POST("index.php?ACTION=PYXTER_CYRIVIA_EXT1_EXT:C5A.EXT.CONTROL.DOCUMENTOS.VENTA")
    Call<JsonObject>ventaTelcel(@Field("DESTINO")String destino,
                                @Field("MONTO")String monto,
                                @Field("OPERADOR")String operador,
                                @Field("NIP")String nip,
                                @Field("ESQUEMA_CYRIVIA")String esquemaCyrivia,
                                @Field("USUARIO_ID")String usuarioID,
                                @Field("FECHA_HORA")String fecha_hora);

    /**
     * Posts to VENTA.INTERNET, not to the VENTA.INTERNET_CAPTURAR action that paqueteInternet
     * calls with only the session pair. Its six keys match ventaAmigo and traspaso in name and
     * order. The plain VENTA call takes one extra String before USUARIO_ID, so moving a caller
     * between them means inserting or removing that argument. MONTO is passed through untouched,
     * as in the other sale calls.
     */
    @FormUrlEncoded
    @POST("index.php?ACTION=PYXTER_CYRIVIA_EXT1_EXT:C5A.EXT.CONTROL.DOCUMENTOS.VENTA.INTERNET")
    Call<JsonObject>ventaInternet(@Field("DESTINO")String destino,
                                  @Field("MONTO")String monto,
                                  @Field("OPERADOR")String operador,
                                  @Field("NIP")String nip,
                                  @Field("USUARIO_ID")String usuarioID,
                                  @Field("FECHA_HORA")String fecha_hora);

    /**
     * Counterpart of amigoIlimitado. That call posts the session pair to
     * AMIGO_SIN_LIMITE_CAPTURAR, while this one posts DESTINO, MONTO, OPERADOR and NIP to
     * AMIGO_SIN_LIMITE. All six parameters are Strings, so a caller that swaps DESTINO and MONTO
     * still compiles, and only the server's reply would show the mistake.
     */
    @FormUrlEncoded
    @POST("index.php?ACTION=PYXTER_CYRIVIA_EXT1_EXT:C5A.EXT.CONTROL.DOCUMENTOS.VENTA.AMIGO_SIN_LIMITE")
    Call<JsonObject>ventaAmigo(@Field("DESTINO")String destino,
                               @Field("MONTO")String monto,
                               @Field("OPERADOR")String operador,
                               @Field("NIP")String nip,
                               @Field("USUARIO_ID")String usuarioID,
                               @Field("FECHA_HORA")String fecha_hora);

    /**
     * Posts to CONTROL.DOCUMENTOS.TRASPASO with the same keys as ventaInternet. That sets it apart
     * from traspasoSims, which uses OPERACION.TRASPASO_SIMS keyed by USUARIO, GEOPOSICION and
     * ICCID, and from listadoTraspasos, which sends only BOLSA and the session pair. Because the
     * key set matches a sale exactly, only the ACTION value distinguishes this request from
     * ventaInternet or ventaAmigo.
     */
    @FormUrlEncoded
    @POST("index.php?ACTION=PYXTER_CYRIVIA_EXT1_EXT:C5A.EXT.CONTROL.DOCUMENTOS.TRASPASO")
    Call<JsonObject>traspaso(@Field("DESTINO") String destino,
                             @Field("MONTO") String monto,
                             @Field("OPERADOR") String operador,
                             @Field("NIP") String nip,
                             @Field("USUARIO_ID")String usuarioID,
                             @Field("FECHA_HORA")String fecha_hora);

    /**
     * Carries only USUARIO_ID and FECHA_HORA to the AMIGO_SIN_LIMITE_CAPTURAR action. Its
     * signature matches listadoProductos and paqueteInternet, so the method chosen is the only
     * thing deciding which action runs. A null in either argument removes that key from the body.
     */
    @FormUrlEncoded
    @POST("index.php?ACTION=PYXTER_CYRIVIA_EXT1_EXT:C5A.EXT.CONTROL.DOCUMENTOS.VENTA.AMIGO_SIN_LIMITE_CAPTURAR")
    Call<JsonObject>amigoIlimitado(@Field("USUARIO_ID")String usuarioID,
                                   @Field("FECHA_HORA")String fecha_hora);

    /**
     * Sends BOLSA and the session pair to OTROS_SERVICIOS.OBTENER_SERVICIOS, while its sibling
     * pagarServicio posts to OTROS_SERVICIOS.PAGAR. As with every method here, the whole reply
     * arrives as one JsonObject, so the caller must know the key names the server uses and handle
     * any that are absent.
     */
    @FormUrlEncoded
    @POST("index.php?ACTION=PYXTER_CYRIVIA_EXT1_EXT:C5A.EXT.CONTROL.DOCUMENTOS.OTROS_SERVICIOS.OBTENER_SERVICIOS")
    Call<JsonObject>otrosServicios(@Field("BOLSA")String bolsa,
                                   @Field("USUARIO_ID")String usuarioID,
                                   @Field("FECHA_HORA")String fecha_hora);

    /**
     * Parameter order differs from the sale calls: NIP comes before OPERADOR here, while
     * ventaInternet, ventaAmigo and traspaso take OPERADOR before NIP. Both are Strings, so a
     * caller copied from a sale call that passes (destino, monto, operador, nip, ...) compiles,
     * yet sends the operator under NIP and the NIP under OPERADOR. CAMPOS_ADICIONALES is a single
     * form field, so any inner structure must already be built into that one text value before the
     * call, and it is then form-encoded as a whole.
     */
    @FormUrlEncoded
    @POST("index.php?ACTION=PYXTER_CYRIVIA_EXT1_EXT:C5A.EXT.CONTROL.DOCUMENTOS.OTROS_SERVICIOS.PAGAR")
    Call<JsonObject>pagarServicio(@Field("DESTINO") String destino,
                                  @Field("MONTO") String monto,
                                  @Field("NIP") String nip,
                                  @Field("OPERADOR")String operador,
                                  @Field("CAMPOS_ADICIONALES")String campos_adicionales,
                                  @Field("USUARIO_ID")String usuarioID,
                                  @Field("FECHA_HORA")String fecha_hora);


    //VALIDACION
    @FormUrlEncoded
    @POST("index.php?ACTION=PYXTER_CYRIVIA_EXT1_EXT:C5A.EXT.OPERACION.EXISTE_SIM")
    Call<JsonObject>existeSim(@Field("ICCID") String iccid,
                              @Field("USUARIO")String usuario,
                              @Field("USUARIO_ID")String usuarioID,
                              @Field("FECHA_HORA")String fecha_hora);



}
