/*
 * Portal stand-in: the portal server the app talks to can't be had, so this small HTTP server
 * answers every ACTION that network/Api.java calls, as form POSTs to index.php?ACTION=..., with
 * the JSON shapes the screens read. It starts from the seed data in seed.json (users with
 * password, NIP and phone, balances per bolsa, points of sale, SIMs, packages, amounts, services)
 * and keeps its state in memory: sign-in issues the session token that comes back as FECHA_HORA,
 * NIPs and balances are checked, and sales, payments, transfers, activations and visits change the
 * state and go to a ledger with folio, date and amounts, from which the reports are computed.
 * Messages it can't send (SMS, e-mail) are printed to its log and kept in enviados().
 */
package com.cyrivia.portal;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class PortalStandIn {

    static final String PREFIJO = "PYXTER_CYRIVIA_EXT1_EXT:C5A.EXT.";
    public static final String SESION_EXPIRADA = "PYXTER_CYRIVIA_EXT1_EXT:C5C.EXT.SHARED.HTML_TOOLS.PYXTER_C5C_LOGUEADO.SESION_EXPIRADA";
    public static final String CONTRASENA_VIGENCIA = "PYXTER_CYRIVIA_EXT1_EXT:SHR.EXT.SHARED.LOGIN.INICIO_SESION.CONTRASENA_VIGENCIA";
    static final long SESION_MINUTOS = 30;
    private static final DateTimeFormatter DIA = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    private static final DateTimeFormatter HORA = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static final DateTimeFormatter VISITA = DateTimeFormatter.ofPattern("dd-MM-yyyy hh:mm:ss a", Locale.ENGLISH);

    private final JsonObject seed;
    private final Map<String, JsonObject> usuarios = new LinkedHashMap<>();
    private final List<JsonObject> puntosVenta = new ArrayList<>();
    private final List<JsonObject> sims = new ArrayList<>();
    private final Map<String, String> sesiones = new HashMap<>();
    private final Map<String, LocalDateTime> ultimoUso = new HashMap<>();
    private final List<JsonObject> libro = new ArrayList<>();
    private final Map<String, String> documentos = new HashMap<>();
    private final List<String> enviados = new ArrayList<>();
    private int folio = 1000;
    private HttpServer server;

    /** Failure answered as the portal does: success "false" and one message with its code. */
    static class Fallo extends Exception {
        final String codigo;

        Fallo(String codigo, String mensaje) {
            super(mensaje);
            this.codigo = codigo;
        }
    }

    public PortalStandIn() {
        seed = new JsonParser().parse(new InputStreamReader(PortalStandIn.class.getResourceAsStream("seed.json"),
                StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement u : seed.getAsJsonArray("usuarios"))
            usuarios.put(u.getAsJsonObject().get("ID").getAsString(), u.getAsJsonObject().deepCopy());
        for (JsonElement p : seed.getAsJsonArray("puntos_venta"))
            puntosVenta.add(p.getAsJsonObject().deepCopy());
        for (JsonElement s : seed.getAsJsonArray("sims"))
            sims.add(s.getAsJsonObject().deepCopy());
    }

    /** Starts on 127.0.0.1 at the port given (0 for a free one) and returns the base URL. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/index.php", this::atender);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The SMS and e-mails the portal would have sent, newest last. */
    public synchronized List<String> enviados() {
        return new ArrayList<>(enviados);
    }

    public static void main(String[] args) throws IOException {
        String url = new PortalStandIn().start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Portal stand-in at " + url);
    }

    private void atender(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String action = query == null ? "" : URLDecoder.decode(query, "UTF-8").replaceFirst("^ACTION=", "");
        Map<String, String> campos = new HashMap<>();
        String cuerpo = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String par : cuerpo.split("&")) {
            int i = par.indexOf('=');
            if (i > 0)
                campos.put(URLDecoder.decode(par.substring(0, i), "UTF-8"), URLDecoder.decode(par.substring(i + 1), "UTF-8"));
        }
        JsonObject respuesta = responder(action, campos);
        byte[] bytes = new GsonBuilder().serializeNulls().create().toJson(respuesta).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    synchronized JsonObject responder(String action, Map<String, String> campos) {
        JsonObject respuesta = new JsonObject();
        try {
            if (!action.startsWith(PREFIJO))
                throw new Fallo(action, "Acción desconocida");
            JsonObject retorno = ejecutar(action.substring(PREFIJO.length()), campos);
            respuesta.addProperty("success", "true");
            respuesta.add("RETURN", retorno);
        } catch (Fallo f) {
            JsonObject error = new JsonObject();
            error.addProperty("MENSAJE", f.getMessage());
            error.addProperty("CODIGO", f.codigo);
            JsonArray errores = new JsonArray();
            errores.add(error);
            JsonObject msgs = new JsonObject();
            msgs.add("ERRORES", errores);
            respuesta.addProperty("success", "false");
            respuesta.add("MSGS", msgs);
        }
        return respuesta;
    }

    private JsonObject ejecutar(String accion, Map<String, String> c) throws Fallo {
        switch (accion) {
            case "SHARED.LOGIN.INICIO_SESION": return iniciarSesion(c);
            case "SHARED.LOGIN.RECUPERAR_CONTRASENA": return recuperarContrasena(c);
            case "ARBOL.USUARIOS.CAMBIAR_CONTRASENA_CADUCA": return cambiarContrasenaCaduca(c);
        }
        JsonObject u = sesion(accion, c);
        switch (accion) {
            case "ARBOL.USUARIOS.GUARDAR_CONTRASENA": return guardarContrasena(u, c);
            case "CONTROL.DOCUMENTOS.OBTENER_MONTOS": return params("MONTOS", seed.get("montos").deepCopy());
            case "CONTROL.DOCUMENTOS.VENTA.INTERNET_CAPTURAR": return paquetes("paquetes_internet");
            case "CONTROL.DOCUMENTOS.VENTA.AMIGO_SIN_LIMITE_CAPTURAR": return paquetes("paquetes_amigo");
            case "CONTROL.DOCUMENTOS.VENTA.INTERNET": return ventaPaquete(u, c, "paquetes_internet", "INTERNET AMIGO");
            case "CONTROL.DOCUMENTOS.VENTA.AMIGO_SIN_LIMITE": return ventaPaquete(u, c, "paquetes_amigo", "AMIGO SIN LIMITE");
            case "CONTROL.DOCUMENTOS.VENTA": return ventaTelcel(u, c);
            case "REPORTES.CONSULTAR_SALDO": return consultarSaldo(u, c);
            case "CONTROL.DOCUMENTOS.OBTENER_TRASPASOS": return obtenerTraspasos(u);
            case "CONTROL.DOCUMENTOS.TRASPASO": return traspaso(u, c);
            case "CONTROL.DOCUMENTOS.OTROS_SERVICIOS.OBTENER_SERVICIOS": return params("SERVICIOS", seed.get("servicios").deepCopy());
            case "CONTROL.DOCUMENTOS.OTROS_SERVICIOS.PAGAR": return pagarServicio(u, c);
            case "ARBOL.PUNTOS_VENTA.LISTADO": return listadoPuntosVenta(u, c);
            case "ARBOL.PUNTOS_VENTA.AGREGAR": return agregarPuntoVenta(u, c);
            case "REPORTES.USUARIOS": return reporteUsuarios(u, c);
            case "OPERACION.LISTADO_USUARIOS_INVENTARIO": return listadoUsuariosInventario(u);
            case "OPERACION.OBTENER_SIMS": return obtenerSims(u, c);
            case "OPERACION.REGISTRAR_VISITA": return registrarVisita(u, c);
            case "OPERACION.EXISTE_SIM": return existeSim(u, c);
            case "OPERACION.TRASPASO_SIMS": return traspasoSims(u, c);
            case "OPERACION.CORREO_TRASPASO": return correoTraspaso(c);
            case "REPORTES.INVENTARIO_PRODUCTOS": return inventarioProductos(u, c);
            case "REPORTES.NUEVA_VISITA": return nuevaVisita(u, c);
            case "CONTROL.DOCUMENTOS.OBTENER_SIM_ACTIVACION": return obtenerSimActivacion(u, c);
            case "OPERACION.ACTIVAR_SIM_VIEJO": return activarSim(u, c);
            case "REPORTES.VENTAS": return reporteVentas(u, c);
            case "REPORTES.MI_FAMILIA": return reporteMiFamilia(u, c);
            case "REPORTES.TRASPASOS_ENVIADOS": return reporteTraspasos(u, c);
            case "REPORTES.ESTADO_CUENTA": return estadoCuenta(u, c);
            case "REPORTES.ACTIVACIONES": return reporteActivaciones(u, c);
            case "REPORTES.BONIFICACIONES": return reporteBonificaciones(u, c);
            case "REPORTES.INVENTARIO": return reporteInventario(u, c);
            case "REPORTES.VISITAS": return reporteVisitas(u, c);
            default: throw new Fallo(PREFIJO + accion, "Acción desconocida");
        }
    }

    // ---- session, sign-in, passwords

    private JsonObject sesion(String accion, Map<String, String> c) throws Fallo {
        String token = c.getOrDefault("FECHA_HORA", "");
        String id = sesiones.get(token);
        LocalDateTime uso = ultimoUso.get(token);
        if (id == null || !id.equals(c.get("USUARIO_ID")) || uso.plusMinutes(SESION_MINUTOS).isBefore(LocalDateTime.now())) {
            sesiones.remove(token);
            throw new Fallo(SESION_EXPIRADA, "Su sesión ha expirado, inicie sesión de nuevo.");
        }
        ultimoUso.put(token, LocalDateTime.now());
        return usuarios.get(id);
    }

    private JsonObject iniciarSesion(Map<String, String> c) throws Fallo {
        for (JsonObject u : usuarios.values()) {
            if (texto(u, "USUARIO").equals(c.get("USUARIO")) && texto(u, "CONTRASENA").equals(c.get("CONTRASENA"))) {
                if (u.get("CADUCA").getAsBoolean())
                    throw new Fallo(CONTRASENA_VIGENCIA, "Su contraseña ha caducado, debe cambiarla.");
                String token = UUID.randomUUID().toString();
                sesiones.put(token, texto(u, "ID"));
                ultimoUso.put(token, LocalDateTime.now());
                JsonObject r = new JsonObject();
                r.addProperty("USUARIO_ID", texto(u, "ID"));
                r.addProperty("FECHA_HORA", token);
                r.addProperty("CONTRASENA", texto(u, "NIP"));
                return r;
            }
        }
        throw new Fallo(PREFIJO + "SHARED.LOGIN.INICIO_SESION.CREDENCIALES", "Usuario o contraseña incorrectos.");
    }

    private JsonObject porTelefono(String telefono, String nip) throws Fallo {
        for (JsonObject u : usuarios.values())
            if (texto(u, "TELEFONO").equals(telefono) && texto(u, "NIP").equals(nip))
                return u;
        throw new Fallo(PREFIJO + "SHARED.LOGIN.TELEFONO_NIP", "El número de teléfono o el NIP no son correctos.");
    }

    private JsonObject recuperarContrasena(Map<String, String> c) throws Fallo {
        JsonObject u = porTelefono(c.get("NUMERO"), c.get("NIP"));
        String temporal = "T" + UUID.randomUUID().toString().substring(0, 7);
        u.addProperty("CONTRASENA", temporal);
        u.addProperty("CADUCA", true);
        enviar("SMS a " + c.get("NUMERO") + ": su contraseña temporal de " + c.get("APP") + " es " + temporal);
        JsonObject r = new JsonObject();
        r.addProperty("MENSAJE", "Se envió una contraseña temporal por SMS al número " + c.get("NUMERO") + ".");
        return r;
    }

    private void nuevaContrasena(JsonObject u, Map<String, String> c) throws Fallo {
        if (!texto(u, "CONTRASENA").equals(c.get("CONTRASENA_ACTUAL")))
            throw new Fallo(PREFIJO + "ARBOL.USUARIOS.CONTRASENA_ACTUAL", "La contraseña actual no es correcta.");
        String nueva = c.getOrDefault("CONTRASENA_NUEVA", "");
        if (nueva.length() < 6)
            throw new Fallo(PREFIJO + "ARBOL.USUARIOS.CONTRASENA_CORTA", "La contraseña nueva debe tener al menos 6 caracteres.");
        if (!nueva.equals(c.get("CONTRASENA_NUEVA_COMPARAR")))
            throw new Fallo(PREFIJO + "ARBOL.USUARIOS.CONTRASENA_DISTINTA", "La contraseña nueva y su confirmación no coinciden.");
        if (nueva.equals(c.get("CONTRASENA_ACTUAL")))
            throw new Fallo(PREFIJO + "ARBOL.USUARIOS.CONTRASENA_IGUAL", "La contraseña nueva debe ser distinta de la actual.");
        u.addProperty("CONTRASENA", nueva);
        u.addProperty("CADUCA", false);
    }

    private JsonObject cambiarContrasenaCaduca(Map<String, String> c) throws Fallo {
        nuevaContrasena(porTelefono(c.get("NUMERO_DE_TELEFONO"), c.get("NIP")), c);
        return params("MENSAJE", "Su contraseña fue actualizada, inicie sesión con la nueva.");
    }

    private JsonObject guardarContrasena(JsonObject u, Map<String, String> c) throws Fallo {
        nip(u, c);
        nuevaContrasena(u, c);
        return params("CONFIRMACION", "Su contraseña fue actualizada.");
    }

    // ---- sales, balances, transfers, services

    private JsonObject paquetes(String lista) {
        JsonObject registros = new JsonObject();
        JsonArray arr = seed.getAsJsonArray(lista);
        for (int i = 0; i < arr.size(); i++)
            registros.add(String.valueOf(i), arr.get(i).deepCopy());
        return params("REGISTROS", registros);
    }

    private JsonObject ventaPaquete(JsonObject u, Map<String, String> c, String lista, String operacion) throws Fallo {
        BigDecimal monto = monto(c.get("MONTO"));
        boolean existe = false;
        for (JsonElement p : seed.getAsJsonArray(lista))
            existe |= monto(texto(p.getAsJsonObject(), "PRECIO")).compareTo(monto) == 0;
        if (!existe)
            throw new Fallo(PREFIJO + "VENTA.PAQUETE_INEXISTENTE", "No hay paquete de $" + dinero(monto) + ".");
        return venta(u, c, monto, operacion + " " + monto.stripTrailingZeros().toPlainString(), "BONIFICACION_MENSAJE", true);
    }

    private JsonObject ventaTelcel(JsonObject u, Map<String, String> c) throws Fallo {
        BigDecimal monto = monto(c.get("MONTO"));
        boolean existe = false;
        for (JsonElement m : seed.getAsJsonArray("montos"))
            existe |= monto(m.getAsString()).compareTo(monto) == 0;
        if (!existe)
            throw new Fallo(PREFIJO + "CONTROL.DOCUMENTOS.VENTA.MONTO", "El monto $" + dinero(monto) + " no está disponible.");
        // The scheme sale of a pre-activated SIM (ESQUEMA_CYRIVIA "1") carries the app's fixed NIP.
        boolean esquema = "1".equals(c.get("ESQUEMA_CYRIVIA"));
        if (esquema) {
            JsonObject sim = simDe(u, c.get("DESTINO"));
            if (sim == null || !"Recarga_Cyrivia".equals(texto(sim, "ESQUEMA")))
                throw new Fallo(PREFIJO + "CONTROL.DOCUMENTOS.VENTA.ESQUEMA", "El número no pertenece a una SIM del esquema Cyrivia.");
        }
        return venta(u, c, monto, "RECARGA TELCEL", "BONIFICACION", !esquema);
    }

    /** Checks NIP, number and balance, charges the TELCEL bolsa and writes the sale. */
    private JsonObject venta(JsonObject u, Map<String, String> c, BigDecimal monto, String operacion, String claveBonificacion,
                             boolean conNip) throws Fallo {
        if (conNip)
            nip(u, c);
        String destino = c.getOrDefault("DESTINO", "");
        if (!destino.matches("\\d{10}"))
            throw new Fallo(PREFIJO + "VENTA.DESTINO", "El número destino debe tener 10 dígitos.");
        cargar(u, "TELCEL", monto);
        JsonObject asiento = asiento(u, "VENTA", "TELCEL", monto, BigDecimal.ZERO);
        asiento.addProperty("OPERACION", operacion);
        asiento.addProperty("DESTINO", destino);
        asiento.addProperty("MOTIVO", operacion);
        // The first top-up of a SIM not yet active activates it.
        JsonObject sim = simDe(u, destino);
        if (sim != null && !sim.get("ACTIVA").getAsBoolean())
            activar(u, sim, texto(asiento, "FOLIO"));
        JsonObject r = new JsonObject();
        r.addProperty("DESTINO", destino);
        r.addProperty("MONTO", dinero(monto));
        r.addProperty("FOLIO", texto(asiento, "FOLIO"));
        r.addProperty("SALDO", dinero(saldo(u, "TELCEL")));
        r.add(claveBonificacion, JsonNull.INSTANCE);
        return params(r);
    }

    private JsonObject consultarSaldo(JsonObject u, Map<String, String> c) throws Fallo {
        nip(u, c);
        JsonObject r = new JsonObject();
        r.addProperty("SALDO", dinero(saldo(u, bolsa(c.get("BOLSA")))));
        return r;
    }

    private JsonObject obtenerTraspasos(JsonObject u) {
        JsonArray registros = new JsonArray();
        for (JsonObject a : asientos(u, "TRASPASO", "", "")) {
            JsonObject r = new JsonObject();
            r.addProperty("DESTINO", texto(a, "DESTINO"));
            r.addProperty("MONTO", texto(a, "RETIRO"));
            r.addProperty("DESCUENTO_TELCEL", texto(a, "UTILIDAD"));
            registros.add(r);
        }
        JsonObject p = new JsonObject();
        p.addProperty("CONT_REGISTROS", registros.size() > 0 ? "1" : "0");
        p.add("REGISTROS", registros);
        return params(p);
    }

    /** Moves balance to a point of sale; the point of sale also gets its TELCEL percentage. */
    private JsonObject traspaso(JsonObject u, Map<String, String> c) throws Fallo {
        nip(u, c);
        JsonObject pv = puntoVenta(u, c.get("DESTINO"));
        BigDecimal monto = monto(c.get("MONTO"));
        BigDecimal utilidad = traspasar(u, pv, monto);
        JsonObject r = new JsonObject();
        r.addProperty("UTILIDAD", "$" + dinero(utilidad));
        r.addProperty("TOTAL", "$" + dinero(monto.add(utilidad)));
        r.addProperty("SALDO", "$" + dinero(saldo(u, "TELCEL")));
        return params(r);
    }

    private BigDecimal traspasar(JsonObject u, JsonObject pv, BigDecimal monto) throws Fallo {
        if (monto.signum() <= 0)
            throw new Fallo(PREFIJO + "CONTROL.DOCUMENTOS.TRASPASO.MONTO", "El monto debe ser mayor que cero.");
        cargar(u, "TELCEL", monto);
        BigDecimal utilidad = monto.multiply(monto(texto(pv, "PORCENTAJE_TELCEL"))).divide(new BigDecimal(100), 2, RoundingMode.HALF_UP);
        JsonObject saldos = pv.getAsJsonObject("SALDOS");
        saldos.addProperty("TELCEL", monto(texto(saldos, "TELCEL")).add(monto).add(utilidad).setScale(2).toPlainString());
        JsonObject asiento = asiento(u, "TRASPASO", "TELCEL", monto, BigDecimal.ZERO);
        asiento.addProperty("DESTINO", texto(pv, "CODIGO"));
        asiento.addProperty("UTILIDAD", utilidad.setScale(2).toPlainString());
        asiento.addProperty("MOTIVO", "TRASPASO A " + texto(pv, "NOMBRE"));
        return utilidad;
    }

    private JsonObject pagarServicio(JsonObject u, Map<String, String> c) throws Fallo {
        JsonObject servicio = null;
        for (Map.Entry<String, JsonElement> grupo : seed.getAsJsonObject("servicios").entrySet())
            if (grupo.getValue().getAsJsonObject().has(c.get("OPERADOR")))
                servicio = grupo.getValue().getAsJsonObject().getAsJsonObject(c.get("OPERADOR"));
        if (servicio == null)
            throw new Fallo(PREFIJO + "OTROS_SERVICIOS.SERVICIO", "Servicio desconocido.");
        nip(u, c);
        if (c.getOrDefault("DESTINO", "").trim().isEmpty())
            throw new Fallo(PREFIJO + "OTROS_SERVICIOS.REFERENCIA", "Escriba la referencia del recibo.");
        if (servicio.get("CAMPOS").isJsonArray() && c.getOrDefault("CAMPOS_ADICIONALES", "").trim().isEmpty())
            throw new Fallo(PREFIJO + "OTROS_SERVICIOS.CAMPOS", "Escriba el código verificador.");
        BigDecimal monto = monto(c.get("MONTO"));
        if (monto.signum() <= 0)
            throw new Fallo(PREFIJO + "OTROS_SERVICIOS.MONTO", "El monto debe ser mayor que cero.");
        BigDecimal comision = monto(texto(servicio, "COMISION"));
        cargar(u, "SERVICIOS", monto.add(comision));
        JsonObject asiento = asiento(u, "PAGO_SERVICIO", "SERVICIOS", monto.add(comision), BigDecimal.ZERO);
        asiento.addProperty("OPERACION", "PAGO " + c.get("OPERADOR"));
        asiento.addProperty("DESTINO", c.get("DESTINO").trim());
        asiento.addProperty("MOTIVO", "PAGO " + c.get("OPERADOR") + " (COMISIÓN $" + dinero(comision) + ")");
        JsonObject r = new JsonObject();
        r.addProperty("MONTO", dinero(monto));
        r.addProperty("FOLIO", texto(asiento, "FOLIO"));
        return params(r);
    }

    // ---- points of sale

    private List<JsonObject> puntosDe(JsonObject u) {
        List<JsonObject> lista = new ArrayList<>();
        for (JsonObject pv : puntosVenta)
            if (texto(pv, "PADRE").equals(texto(u, "ID")))
                lista.add(pv);
        return lista;
    }

    private JsonObject puntoVenta(JsonObject u, String codigo) throws Fallo {
        for (JsonObject pv : puntosDe(u))
            if (texto(pv, "CODIGO").equalsIgnoreCase(codigo == null ? "" : codigo.trim()))
                return pv;
        throw new Fallo(PREFIJO + "ARBOL.PUNTOS_VENTA.DESCONOCIDO", "El punto de venta " + codigo + " no existe.");
    }

    private JsonObject listadoPuntosVenta(JsonObject u, Map<String, String> c) {
        JsonArray data = new JsonArray();
        for (JsonObject pv : puntosDe(u)) {
            JsonObject r = new JsonObject();
            for (String k : new String[]{"NOMBRE", "CREACION", "CODIGO"})
                r.addProperty(k, texto(pv, k));
            data.add(r);
        }
        JsonObject registros = new JsonObject();
        registros.addProperty("PORCENTAJE_RECARGA", texto(u, "PORCENTAJE_RECARGA"));
        registros.add("DESCUENTOS", u.get("DESCUENTOS").deepCopy());
        registros.add("DATA", data);
        if ("1".equals(c.get("DATOS_USER_LOGUEADO")) && data.size() == 0)
            return params("REGISTROS", "");
        return params("REGISTROS", registros);
    }

    private JsonObject agregarPuntoVenta(JsonObject u, Map<String, String> c) throws Fallo {
        nip(u, c);
        String codigo = c.getOrDefault("CODIGO", "").trim();
        String nombre = c.getOrDefault("NOMBRE", "").trim();
        if (codigo.isEmpty() || nombre.isEmpty())
            throw new Fallo(PREFIJO + "ARBOL.PUNTOS_VENTA.DATOS", "Escriba el nombre y el código del usuario.");
        for (JsonObject pv : puntosVenta)
            if (texto(pv, "CODIGO").equalsIgnoreCase(codigo))
                throw new Fallo(PREFIJO + "ARBOL.PUNTOS_VENTA.CODIGO_REPETIDO", "El código " + codigo + " ya está registrado.");
        String traspaso = c.getOrDefault("TRASPASO", "").trim();
        BigDecimal monto = traspaso.isEmpty() ? BigDecimal.ZERO : monto(traspaso);
        if (monto.compareTo(saldo(u, "TELCEL")) > 0)
            throw new Fallo(PREFIJO + "ARBOL.PUNTOS_VENTA.SALDO", "Saldo insuficiente para el traspaso inicial.");
        JsonObject pv = seed.getAsJsonObject("valores_punto_venta").deepCopy();
        pv.addProperty("CODIGO", codigo);
        pv.addProperty("NOMBRE", nombre);
        pv.addProperty("PADRE", texto(u, "ID"));
        pv.addProperty("CREACION", LocalDate.now().format(DIA));
        pv.addProperty("LATITUD", c.getOrDefault("LATITUD", "0.0"));
        pv.addProperty("LONGITUD", c.getOrDefault("LONGITUD", "0.0"));
        pv.addProperty("DIRECCION", c.getOrDefault("DIRECCION", ""));
        pv.addProperty("PORCENTAJE_ACTIVACION", c.getOrDefault("PORCENTAJE_RECARGA", ""));
        pv.addProperty("PORCENTAJE_TELCEL", c.getOrDefault("PORCENTAJE_TELCEL", ""));
        pv.addProperty("PORCENTAJE_MULTIMARCA", c.getOrDefault("PORCENTAJE_MULTIMARCAS", ""));
        JsonObject saldos = new JsonObject();
        saldos.addProperty("TELCEL", "0.00");
        saldos.addProperty("SERVICIOS", "0.00");
        pv.add("SALDOS", saldos);
        puntosVenta.add(pv);
        if (monto.signum() > 0)
            traspasar(u, pv, monto);
        return params("CONFIRMACION", "El usuario " + nombre + " (" + codigo + ") fue agregado.");
    }

    private JsonObject reporteUsuarios(JsonObject u, Map<String, String> c) throws Fallo {
        String codigo = c.getOrDefault("CODIGO", "");
        JsonArray registros = new JsonArray();
        for (JsonObject pv : codigo.isEmpty() ? puntosDe(u) : java.util.Collections.singletonList(puntoVenta(u, codigo))) {
            JsonObject r = new JsonObject();
            r.addProperty("NOMBRE", texto(pv, "NOMBRE"));
            r.addProperty("CODIGO", texto(pv, "CODIGO"));
            r.addProperty("GEOPOSICION", texto(pv, "DIRECCION").isEmpty()
                    ? texto(pv, "LATITUD") + ", " + texto(pv, "LONGITUD") : texto(pv, "DIRECCION"));
            for (String k : new String[]{"RECARGAS_HORA", "RECARGAS_DIA", "HORARIO_INICIO", "HORARIO_FIN",
                    "PORCENTAJE_ACTIVACION", "PORCENTAJE_TELCEL", "PORCENTAJE_MULTIMARCA"})
                r.addProperty(k, texto(pv, k));
            registros.add(r);
        }
        JsonObject r = new JsonObject();
        r.add("REGISTROS", registros);
        return r;
    }

    // ---- visits and SIM inventory

    private List<JsonObject> simsDe(String dueno) {
        List<JsonObject> lista = new ArrayList<>();
        for (JsonObject s : sims)
            if (texto(s, "DUENO").equals(dueno))
                lista.add(s);
        return lista;
    }

    /** A SIM of the user's or of one of its points of sale, by ICCID or number. */
    private JsonObject simDe(JsonObject u, String codigo) {
        Set<String> duenos = new LinkedHashSet<>();
        duenos.add(texto(u, "ID"));
        for (JsonObject pv : puntosDe(u))
            duenos.add(texto(pv, "CODIGO"));
        for (JsonObject s : sims)
            if (duenos.contains(texto(s, "DUENO")) && (texto(s, "ICCID").equals(codigo) || texto(s, "NUMERO").equals(codigo)))
                return s;
        return null;
    }

    private JsonObject listadoUsuariosInventario(JsonObject u) {
        JsonObject registros = new JsonObject();
        for (JsonObject pv : puntosDe(u)) {
            JsonObject r = new JsonObject();
            r.addProperty("NOMBRE", texto(pv, "NOMBRE"));
            r.addProperty("CODIGO", texto(pv, "CODIGO"));
            registros.add(texto(pv, "CODIGO"), r);
        }
        return registros.size() == 0 ? params("REGISTROS", "") : params("REGISTROS", registros);
    }

    private JsonObject obtenerSims(JsonObject u, Map<String, String> c) throws Fallo {
        JsonObject pv = puntoVenta(u, c.get("USUARIO"));
        JsonArray registros = new JsonArray();
        for (JsonObject s : simsDe(texto(pv, "CODIGO"))) {
            JsonObject r = new JsonObject();
            r.addProperty("ICCID", texto(s, "ICCID"));
            r.addProperty("NUMERO", texto(s, "NUMERO"));
            registros.add(r);
        }
        return registros.size() == 0 ? params("REGISTROS", "") : params("REGISTROS", registros);
    }

    private JsonObject registrarVisita(JsonObject u, Map<String, String> c) throws Fallo {
        JsonObject pv = puntoVenta(u, c.get("NODO"));
        LocalDateTime cuando;
        try {
            cuando = LocalDateTime.parse(c.getOrDefault("FECHA_HORA_VISITA", ""), VISITA);
        } catch (RuntimeException e) {
            throw new Fallo(PREFIJO + "OPERACION.REGISTRAR_VISITA.FECHA", "La fecha de la visita no es válida.");
        }
        Map<String, String> geo = new HashMap<>();
        for (String parte : c.getOrDefault("GEOPOSICION", "").split("\\|")) {
            String[] kv = parte.split(":", 2);
            if (kv.length == 2)
                geo.put(kv[0].trim(), kv[1].trim());
        }
        if (!geo.containsKey("latitud") || !geo.containsKey("longitud"))
            throw new Fallo(PREFIJO + "OPERACION.REGISTRAR_VISITA.GEOPOSICION", "La geoposición de la visita no es válida.");
        JsonObject asiento = asiento(u, "VISITA", "", BigDecimal.ZERO, BigDecimal.ZERO);
        asiento.addProperty("FECHA", cuando.toLocalDate().format(DIA));
        asiento.addProperty("HORA", cuando.toLocalTime().format(HORA));
        asiento.addProperty("DESTINO", texto(pv, "CODIGO"));
        asiento.addProperty("LATITUD", geo.get("latitud"));
        asiento.addProperty("LONGITUD", geo.get("longitud"));
        return new JsonObject();
    }

    private JsonObject existeSim(JsonObject u, Map<String, String> c) throws Fallo {
        puntoVenta(u, c.get("USUARIO"));
        String simId = "";
        for (JsonObject s : simsDe(texto(u, "ID")))
            if (texto(s, "ICCID").equals(c.get("ICCID")) && !s.get("ACTIVA").getAsBoolean())
                simId = String.valueOf(sims.indexOf(s) + 1);
        return params("SIM_ID", simId);
    }

    /** Moves each listed SIM ("iccid" or "start*n" for start..start+n) to the point of sale. */
    private JsonObject traspasoSims(JsonObject u, Map<String, String> c) throws Fallo {
        JsonObject pv = puntoVenta(u, c.get("USUARIO"));
        Set<String> iccids = new LinkedHashSet<>();
        for (String parte : c.getOrDefault("ICCID", "").split(",")) {
            parte = parte.trim();
            if (parte.contains("*")) {
                String[] rango = parte.split("\\*");
                BigDecimal inicio = new BigDecimal(rango[0]);
                for (int i = 0; i <= Integer.parseInt(rango[1]); i++)
                    iccids.add(inicio.add(BigDecimal.valueOf(i)).toPlainString());
            } else if (!parte.isEmpty()) {
                iccids.add(parte);
            }
        }
        int exitosos = 0;
        StringBuilder documento = new StringBuilder("Traspaso de SIMs a " + texto(pv, "NOMBRE") + " (" + texto(pv, "CODIGO") + ")\n");
        String numeroDocumento = "TRASPASO-" + (folio + 1);
        for (String iccid : iccids) {
            JsonObject sim = null;
            for (JsonObject s : simsDe(texto(u, "ID")))
                if (texto(s, "ICCID").equals(iccid))
                    sim = s;
            if (sim == null) {
                documento.append(iccid).append(": no está en su inventario\n");
                continue;
            }
            sim.addProperty("DUENO", texto(pv, "CODIGO"));
            JsonObject asiento = asiento(u, "MOVIMIENTO_SIM", "", BigDecimal.ZERO, BigDecimal.ZERO);
            asiento.addProperty("DESTINO", texto(pv, "CODIGO"));
            asiento.addProperty("ICCID", iccid);
            asiento.addProperty("DOCUMENTO", numeroDocumento);
            documento.append(iccid).append(": traspasada\n");
            exitosos++;
        }
        documentos.put(numeroDocumento, documento.toString());
        JsonObject r = new JsonObject();
        r.addProperty("CONT_SUCCESS", String.valueOf(exitosos));
        r.addProperty("CONT_ERROR", String.valueOf(iccids.size() - exitosos));
        r.addProperty("TOTALES", String.valueOf(iccids.size()));
        r.addProperty("DOCUMENTO", numeroDocumento);
        return params(r);
    }

    private JsonObject correoTraspaso(Map<String, String> c) throws Fallo {
        String documento = documentos.get(c.get("DOCUMENTO"));
        if (documento == null)
            throw new Fallo(PREFIJO + "OPERACION.CORREO_TRASPASO.DOCUMENTO", "El documento no existe.");
        if (!c.getOrDefault("CORREO", "").matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+"))
            throw new Fallo(PREFIJO + "OPERACION.CORREO_TRASPASO.CORREO", "El correo electrónico no es válido.");
        enviar("Correo a " + c.get("CORREO") + ": " + c.get("DOCUMENTO") + "\n" + documento);
        return new JsonObject();
    }

    /** SIMs moved to the point of sale, counted per product (HEADERS) and month (REGISTROS). */
    private JsonObject inventarioProductos(JsonObject u, Map<String, String> c) throws Fallo {
        JsonObject pv = puntoVenta(u, c.get("DESTINO"));
        Map<String, Map<String, Integer>> porMes = new java.util.TreeMap<>();
        Map<String, Integer> porProducto = new LinkedHashMap<>();
        for (JsonObject a : asientos(u, "MOVIMIENTO_SIM", "", "")) {
            if (!texto(a, "DESTINO").equals(texto(pv, "CODIGO")))
                continue;
            String producto = texto(simDe(u, texto(a, "ICCID")), "PRODUCTO");
            porProducto.merge(producto, 1, Integer::sum);
            porMes.computeIfAbsent(texto(a, "FECHA").substring(0, 7), k -> new HashMap<>()).merge(producto, 1, Integer::sum);
        }
        JsonObject headers = new JsonObject();
        for (Map.Entry<String, Integer> p : porProducto.entrySet())
            headers.addProperty(p.getKey(), String.valueOf(p.getValue()));
        JsonArray registros = new JsonArray();
        for (Map.Entry<String, Map<String, Integer>> mes : porMes.entrySet()) {
            for (String producto : porProducto.keySet()) {
                JsonObject r = new JsonObject();
                r.addProperty("MES", String.valueOf(Integer.parseInt(mes.getKey().substring(5))));
                r.addProperty("ANIO", mes.getKey().substring(0, 4));
                r.addProperty("CANTIDAD", String.valueOf(mes.getValue().getOrDefault(producto, 0)));
                registros.add(r);
            }
        }
        JsonObject r = new JsonObject();
        r.add("HEADERS", headers);
        r.add("REGISTROS", registros);
        return r;
    }

    private JsonObject nuevaVisita(JsonObject u, Map<String, String> c) {
        JsonArray registros = new JsonArray();
        List<JsonObject> visitas = asientos(u, "VISITA", c.get("FECHA_INICIO"), c.get("FECHA_FIN"));
        for (JsonObject pv : puntosDe(u)) {
            boolean visitado = false;
            for (JsonObject v : visitas)
                visitado |= texto(v, "DESTINO").equals(texto(pv, "CODIGO"));
            JsonObject r = new JsonObject();
            r.addProperty("NOD_CODIGO", texto(pv, "CODIGO"));
            r.addProperty("NOD_NOMBRE", texto(pv, "NOMBRE"));
            r.addProperty("VISITADO", visitado ? "SI" : "NO");
            registros.add(r);
        }
        JsonObject r = new JsonObject();
        if (registros.size() == 0)
            r.addProperty("REGISTROS", "");
        else
            r.add("REGISTROS", registros);
        return r;
    }

    // ---- activation

    private JsonObject obtenerSimActivacion(JsonObject u, Map<String, String> c) {
        JsonObject sim = simDe(u, c.getOrDefault("ICCID", "").trim());
        JsonObject r = new JsonObject();
        r.addProperty("SIM_ENCONTRADA", sim == null ? "FALSE" : "TRUE");
        r.addProperty("ACTIVACION", sim != null && sim.get("ACTIVA").getAsBoolean() ? "TRUE" : "FALSE");
        if (sim != null) {
            for (String k : new String[]{"NUMERO", "ICCID", "PRODUCTO", "ESTADO", "ESQUEMA", "RECARGA"})
                r.addProperty(k, texto(sim, k));
            r.addProperty("USUARIO", texto(sim, "DUENO"));
        }
        return params(r);
    }

    /** Activates a SIM without state; the app sends a fixed NIP for it, so none is checked. */
    private JsonObject activarSim(JsonObject u, Map<String, String> c) throws Fallo {
        JsonObject sim = simDe(u, c.getOrDefault("NUMERO", ""));
        if (sim == null)
            throw new Fallo(PREFIJO + "OPERACION.ACTIVAR_SIM.NO_EXISTE", "La SIM no existe.");
        if (sim.get("ACTIVA").getAsBoolean())
            throw new Fallo(PREFIJO + "OPERACION.ACTIVAR_SIM.ACTIVA", "La SIM ya está activada.");
        JsonObject asiento = activar(u, sim, null);
        JsonObject r = new JsonObject();
        r.addProperty("MONTO", dinero(monto(texto(sim, "RECARGA"))));
        r.addProperty("FOLIO", texto(asiento, "FOLIO"));
        r.addProperty("BONIFICACION", "$" + dinero(monto(texto(asiento, "DEPOSITO"))));
        return params(r);
    }

    /** Marks the SIM active and pays the activation bonus into the user's TELCEL bolsa. */
    private JsonObject activar(JsonObject u, JsonObject sim, String folioVenta) {
        sim.addProperty("ACTIVA", true);
        sim.addProperty("ESTADO", "ACTIVA");
        BigDecimal bono = monto(seed.get("bonificacion_activacion").getAsString());
        JsonObject saldos = u.getAsJsonObject("SALDOS");
        saldos.addProperty("TELCEL", saldo(u, "TELCEL").add(bono).toPlainString());
        JsonObject asiento = asiento(u, "ACTIVACION", "TELCEL", BigDecimal.ZERO, bono);
        asiento.addProperty("ICCID", texto(sim, "ICCID"));
        asiento.addProperty("DESTINO", texto(sim, "NUMERO"));
        asiento.addProperty("USUARIO_ACTIVO", texto(sim, "DUENO"));
        asiento.addProperty("MOTIVO", "BONIFICACIÓN POR ACTIVACIÓN" + (folioVenta == null ? "" : " (VENTA " + folioVenta + ")"));
        return asiento;
    }

    // ---- reports (dates yyyy-MM-dd, "" for open)

    private JsonObject tabla(String[] headers, JsonArray data, String[] claves, BigDecimal[] totales) {
        JsonArray h = new JsonArray();
        for (String s : headers)
            h.add(s);
        JsonObject summary = new JsonObject();
        for (int i = 0; i < claves.length; i++)
            summary.addProperty(claves[i], totales[i] == null ? "" : totales[i].setScale(2).toPlainString());
        JsonObject registros = new JsonObject();
        registros.add("SUMMARY", summary);
        registros.add("DATA", data);
        JsonObject p = new JsonObject();
        p.add("HEADERS", h);
        p.add("REGISTROS", registros);
        return params(p);
    }

    private JsonObject fila(String[] claves, String... valores) {
        JsonObject r = new JsonObject();
        for (int i = 0; i < claves.length; i++)
            r.addProperty(claves[i], valores[i]);
        return r;
    }

    private JsonObject reporteVentas(JsonObject u, Map<String, String> c) {
        String[] claves = {"FECHA", "HORA", "FOLIO", "OPERACION", "DESTINO", "BOLSA", "MONTO"};
        JsonArray data = new JsonArray();
        BigDecimal total = BigDecimal.ZERO;
        for (JsonObject a : asientos(u, "VENTA", c.get("PERIODO_INICIO"), c.get("PERIODO_FIN"))) {
            data.add(fila(claves, texto(a, "FECHA"), texto(a, "HORA"), texto(a, "FOLIO"), texto(a, "OPERACION"),
                    texto(a, "DESTINO"), texto(a, "BOLSA"), "$ " + dinero(monto(texto(a, "RETIRO")))));
            total = total.add(monto(texto(a, "RETIRO")));
        }
        return tabla(new String[]{"Fecha", "Hora", "Folio", "Operación", "Destino", "Bolsa", "Monto"}, data, claves,
                new BigDecimal[]{null, null, null, null, null, null, total});
    }

    private JsonObject reporteMiFamilia(JsonObject u, Map<String, String> c) {
        String[] claves = {"CODIGO", "NOMBRE", "CREACION", "TRASPASOS", "MONTO"};
        String bolsa = c.getOrDefault("BOLSA", "TELCEL");
        JsonArray data = new JsonArray();
        BigDecimal total = BigDecimal.ZERO;
        List<JsonObject> traspasos = asientos(u, "TRASPASO", c.get("PERIODO_INICIO"), c.get("PERIODO_FIN"));
        for (JsonObject pv : puntosDe(u)) {
            int cuantos = 0;
            BigDecimal suma = BigDecimal.ZERO;
            for (JsonObject a : traspasos) {
                if (texto(a, "DESTINO").equals(texto(pv, "CODIGO")) && texto(a, "BOLSA").equals(bolsa)) {
                    cuantos++;
                    suma = suma.add(monto(texto(a, "RETIRO")));
                }
            }
            data.add(fila(claves, texto(pv, "CODIGO"), texto(pv, "NOMBRE"), texto(pv, "CREACION"), String.valueOf(cuantos), "$ " + dinero(suma)));
            total = total.add(suma);
        }
        return tabla(new String[]{"Código", "Nombre", "Fecha de creación", "Traspasos", "Monto traspasado"}, data, claves,
                new BigDecimal[]{null, null, null, null, total});
    }

    private JsonObject reporteTraspasos(JsonObject u, Map<String, String> c) {
        String[] claves = {"FECHA", "FOLIO", "DESTINO", "MONTO", "UTILIDAD", "TOTAL"};
        String bolsa = c.getOrDefault("BOLSA", "TELCEL");
        JsonArray data = new JsonArray();
        BigDecimal[] totales = {null, null, null, BigDecimal.ZERO, BigDecimal.ZERO, BigDecimal.ZERO};
        for (JsonObject a : asientos(u, "TRASPASO", c.get("PERIODO_INICIO"), c.get("PERIODO_FIN"))) {
            if (!texto(a, "BOLSA").equals(bolsa))
                continue;
            BigDecimal monto = monto(texto(a, "RETIRO"));
            BigDecimal utilidad = monto(texto(a, "UTILIDAD"));
            data.add(fila(claves, texto(a, "FECHA"), texto(a, "FOLIO"), texto(a, "DESTINO"), "$ " + dinero(monto),
                    "$ " + dinero(utilidad), "$ " + dinero(monto.add(utilidad))));
            totales[3] = totales[3].add(monto);
            totales[4] = totales[4].add(utilidad);
            totales[5] = totales[5].add(monto.add(utilidad));
        }
        return tabla(new String[]{"Fecha", "Folio", "Destino", "Monto", "Utilidad", "Total"}, data, claves, totales);
    }

    private JsonObject estadoCuenta(JsonObject u, Map<String, String> c) {
        String bolsa = bolsa(c.get("BOLSA"));
        String inicio = c.getOrDefault("PERIODO_INICIO", "");
        BigDecimal saldoInicial = monto(texto(seed.getAsJsonArray("usuarios").get(indice(u)).getAsJsonObject().getAsJsonObject("SALDOS"), bolsa));
        for (JsonObject a : asientos(u, "", "", ""))
            if (texto(a, "BOLSA").equals(bolsa) && !inicio.isEmpty() && texto(a, "FECHA").compareTo(inicio) < 0)
                saldoInicial = saldoInicial.add(monto(texto(a, "DEPOSITO"))).subtract(monto(texto(a, "RETIRO")));
        String[] claves = {"FECHA", "HORA", "USER", "DOCUMENTO", "FOLIO", "ORIGEN", "DESTINO", "MOTIVO", "RETIRO", "DEPOSITO"};
        JsonArray data = new JsonArray();
        BigDecimal retiros = BigDecimal.ZERO;
        BigDecimal depositos = BigDecimal.ZERO;
        for (JsonObject a : asientos(u, "", inicio, c.get("PERIODO_FIN"))) {
            if (!texto(a, "BOLSA").equals(bolsa))
                continue;
            data.add(fila(claves, texto(a, "FECHA"), texto(a, "HORA"), texto(u, "USUARIO"), texto(a, "TIPO"), texto(a, "FOLIO"),
                    texto(u, "NOMBRE"), texto(a, "DESTINO"), texto(a, "MOTIVO"), texto(a, "RETIRO"), texto(a, "DEPOSITO")));
            retiros = retiros.add(monto(texto(a, "RETIRO")));
            depositos = depositos.add(monto(texto(a, "DEPOSITO")));
        }
        JsonObject summary = new JsonObject();
        summary.addProperty("RETIRO", retiros.toPlainString());
        summary.addProperty("DEPOSITO", depositos.toPlainString());
        JsonObject registros = new JsonObject();
        registros.add("SUMMARY", summary);
        registros.add("DATA", data);
        JsonObject p = new JsonObject();
        p.addProperty("SALDO_INICIAL", saldoInicial.toPlainString());
        p.addProperty("SALDO_FINAL", saldoInicial.add(depositos).subtract(retiros).toPlainString());
        p.add("REGISTROS", registros);
        return params(p);
    }

    private JsonObject reporteActivaciones(JsonObject u, Map<String, String> c) {
        JsonArray registros = new JsonArray();
        for (JsonObject a : asientos(u, "ACTIVACION", c.get("FECHA_INICIAL"), c.get("FECHA_FINAL"))) {
            JsonObject sim = simDe(u, texto(a, "ICCID"));
            registros.add(fila(new String[]{"CREACION", "ACTIVADO", "USUARIO", "PRODUCTO", "NUMERO", "ICCID"},
                    texto(sim, "CREACION"), texto(a, "FECHA") + " " + texto(a, "HORA"), texto(a, "USUARIO_ACTIVO"),
                    texto(sim, "PRODUCTO"), texto(sim, "NUMERO"), texto(sim, "ICCID")));
        }
        JsonObject r = new JsonObject();
        r.add("REGISTROS", registros);
        return r;
    }

    private JsonObject reporteBonificaciones(JsonObject u, Map<String, String> c) {
        JsonArray data = new JsonArray();
        for (JsonObject a : asientos(u, "ACTIVACION", c.get("PERIODO_INICIO"), c.get("PERIODO_FIN")))
            data.add(fila(new String[]{"FECHA", "HORA", "USUARIO", "USUARIO_ACTIVO", "SERIE", "RECARGA"}, texto(a, "FECHA"),
                    texto(a, "HORA"), texto(u, "USUARIO"), texto(a, "USUARIO_ACTIVO"), texto(a, "ICCID"),
                    "$ " + dinero(monto(texto(a, "DEPOSITO")))));
        JsonObject registros = new JsonObject();
        registros.add("DATA", data);
        return params("REGISTROS", registros);
    }

    private JsonObject reporteInventario(JsonObject u, Map<String, String> c) {
        String buscar = c.getOrDefault("USUARIO_BUSCAR", "").trim();
        String iccid = c.getOrDefault("ICCID", "").trim();
        JsonArray registros = new JsonArray();
        for (JsonObject a : asientos(u, "MOVIMIENTO_SIM", "", "")) {
            if ((!buscar.isEmpty() && !texto(a, "DESTINO").equals(buscar)) || (!iccid.isEmpty() && !texto(a, "ICCID").equals(iccid)))
                continue;
            JsonObject sim = simDe(u, texto(a, "ICCID"));
            registros.add(fila(new String[]{"CREACION", "MOVIMIENTO", "PRODUCTO", "ICCID", "NUMERO", "USUARIO"},
                    texto(sim, "CREACION"), texto(a, "FECHA") + " " + texto(a, "HORA"), texto(sim, "PRODUCTO"),
                    texto(sim, "ICCID"), texto(sim, "NUMERO"), texto(a, "DESTINO")));
        }
        JsonObject r = new JsonObject();
        r.add("REGISTROS", registros);
        return r;
    }

    /** Visits as the report reads them: GEOPOSICION as JSON text {"latitud":..,"longitud":..}. */
    private JsonObject reporteVisitas(JsonObject u, Map<String, String> c) throws Fallo {
        JsonObject pv = puntoVenta(u, c.get("CODIGO"));
        JsonArray registros = new JsonArray();
        for (JsonObject a : asientos(u, "VISITA", c.get("FECHA_INICIO"), c.get("FECHA_FIN"))) {
            if (!texto(a, "DESTINO").equals(texto(pv, "CODIGO")))
                continue;
            JsonObject geo = new JsonObject();
            geo.addProperty("latitud", texto(a, "LATITUD"));
            geo.addProperty("longitud", texto(a, "LONGITUD"));
            registros.add(fila(new String[]{"FECHA", "NOMBRE_ORIGEN", "NOMBRE_DESTINO", "GEOPOSICION"},
                    texto(a, "FECHA") + " " + texto(a, "HORA"), texto(u, "NOMBRE"), texto(pv, "NOMBRE"), geo.toString()));
        }
        JsonObject r = new JsonObject();
        r.add("REGISTROS", registros);
        return r;
    }

    // ---- ledger and helpers

    /** Writes a ledger entry of the user, with a new folio and today's date. */
    private JsonObject asiento(JsonObject u, String tipo, String bolsa, BigDecimal retiro, BigDecimal deposito) {
        LocalDateTime ahora = LocalDateTime.now();
        JsonObject a = new JsonObject();
        a.addProperty("FOLIO", String.valueOf(++folio));
        a.addProperty("TIPO", tipo);
        a.addProperty("USUARIO_ID", texto(u, "ID"));
        a.addProperty("FECHA", ahora.toLocalDate().format(DIA));
        a.addProperty("HORA", ahora.toLocalTime().withNano(0).format(HORA));
        a.addProperty("BOLSA", bolsa);
        a.addProperty("RETIRO", retiro.setScale(2).toPlainString());
        a.addProperty("DEPOSITO", deposito.setScale(2).toPlainString());
        a.addProperty("DESTINO", "");
        a.addProperty("MOTIVO", tipo);
        libro.add(a);
        return a;
    }

    /** The user's entries of that type ("" for all) between the dates, both included. */
    private List<JsonObject> asientos(JsonObject u, String tipo, String inicio, String fin) {
        List<JsonObject> lista = new ArrayList<>();
        for (JsonObject a : libro) {
            String fecha = texto(a, "FECHA");
            if (texto(a, "USUARIO_ID").equals(texto(u, "ID")) && (tipo.isEmpty() || texto(a, "TIPO").equals(tipo))
                    && (inicio == null || inicio.isEmpty() || fecha.compareTo(inicio) >= 0)
                    && (fin == null || fin.isEmpty() || fecha.compareTo(fin) <= 0))
                lista.add(a);
        }
        return lista;
    }

    private int indice(JsonObject u) {
        return new ArrayList<>(usuarios.keySet()).indexOf(texto(u, "ID"));
    }

    private void nip(JsonObject u, Map<String, String> c) throws Fallo {
        if (!texto(u, "NIP").equals(c.get("NIP")))
            throw new Fallo(PREFIJO + "NIP_INCORRECTO", "El NIP no es correcto.");
    }

    private String bolsa(String bolsa) {
        return "SERVICIOS".equals(bolsa) ? "SERVICIOS" : "TELCEL";
    }

    private BigDecimal saldo(JsonObject u, String bolsa) {
        return monto(texto(u.getAsJsonObject("SALDOS"), bolsa));
    }

    private void cargar(JsonObject u, String bolsa, BigDecimal monto) throws Fallo {
        if (monto.compareTo(saldo(u, bolsa)) > 0)
            throw new Fallo(PREFIJO + "SALDO_INSUFICIENTE", "Saldo insuficiente en la bolsa " + bolsa + ".");
        u.getAsJsonObject("SALDOS").addProperty(bolsa, saldo(u, bolsa).subtract(monto).setScale(2).toPlainString());
    }

    /** Amounts as the app sends them: "150", "150.00", "1,500.00" or "$50". */
    static BigDecimal monto(String texto) {
        try {
            return new BigDecimal(texto.replace(",", "").replace("$", "").trim()).setScale(2, RoundingMode.HALF_UP);
        } catch (RuntimeException e) {
            return BigDecimal.ZERO.setScale(2);
        }
    }

    static String dinero(BigDecimal monto) {
        return new DecimalFormat("#,##0.00", DecimalFormatSymbols.getInstance(Locale.US)).format(monto);
    }

    private static String texto(JsonObject o, String clave) {
        return o == null || !o.has(clave) || o.get(clave).isJsonNull() ? "" : o.get(clave).getAsString();
    }

    private JsonObject params(String clave, String valor) {
        JsonObject p = new JsonObject();
        p.addProperty(clave, valor);
        return params(p);
    }

    private JsonObject params(String clave, JsonElement valor) {
        JsonObject p = new JsonObject();
        p.add(clave, valor);
        return params(p);
    }

    private JsonObject params(JsonObject p) {
        JsonObject r = new JsonObject();
        r.add("PARAMS", p);
        return r;
    }

    private void enviar(String mensaje) {
        enviados.add(mensaje);
        System.out.println("[portal] " + mensaje);
    }
}
