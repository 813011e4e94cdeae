// Replacement for the lab's server, for runs and tests on this machine: an HTTP server on
// 127.0.0.1 that answers the app's endpoints from the data files in stubs/servidor (datos.json,
// the guide database db.sqlite and the result PDFs in pdf/). It keeps links, device uuids, tokens
// and closed sessions while it runs. As a proxy (http.proxyHost) it also answers the version
// check's own host.
package py.com.mambo.analiza.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServidorLab {
    /** datos.json: pacientes and medicos by code, ordenes by IDPaciente, resultados by "OrdenAnho/CodOrden", informacion, version. */
    public final JSONObject datos;
    /** IDPaciente of the main patient to the IDPaciente of each patient linked to it. */
    public final Map<String, List<String>> vinculaciones = new ConcurrentHashMap<>();
    /** Device uuid to "PACIENTE/id" or "MEDICO/id". */
    public final Map<String, String> dispositivos = new ConcurrentHashMap<>();
    /** Device uuid to push token. */
    public final Map<String, String> tokens = new ConcurrentHashMap<>();
    /** "PACIENTE/id" or "MEDICO/id" of each closed session. */
    public final List<String> sesionesCerradas = new CopyOnWriteArrayList<>();

    private final File carpeta;
    private HttpServer server;

    public ServidorLab(File carpeta) throws IOException, JSONException {
        this.carpeta = carpeta;
        datos = new JSONObject(new String(Files.readAllBytes(new File(carpeta, "datos.json").toPath()), StandardCharsets.UTF_8));
    }

    /** Starts on a free port of 127.0.0.1 and gives the base URL for ctx.serverUrl. */
    public String iniciar() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::atender);
        server.start();
        return "http://127.0.0.1:" + getPuerto();
    }

    public int getPuerto() {
        return server.getAddress().getPort();
    }

    public void detener() {
        server.stop(0);
    }

    private void atender(HttpExchange exchange) throws IOException {
        String[] partes = exchange.getRequestURI().getPath().split("/");
        String ruta = partes.length > 1 ? partes[1] : "";
        try {
            switch (ruta) {
                case "identify_paciente":
                    responder(exchange, 200, paciente(partes[2]));
                    return;
                case "get_paciente":
                    JSONObject paciente = paciente(partes[2]);
                    if (paciente.has("IDPaciente")) {
                        dispositivos.put(partes[4], "PACIENTE/" + paciente.getString("IDPaciente"));
                    }
                    responder(exchange, 200, paciente);
                    return;
                case "vincular_paciente":
                    JSONObject vinculado = paciente(partes[2]);
                    if (vinculado.has("IDPaciente")) {
                        List<String> lista = vinculaciones.computeIfAbsent(partes[3], k -> new CopyOnWriteArrayList<>());
                        if (!lista.contains(vinculado.getString("IDPaciente"))) {
                            lista.add(vinculado.getString("IDPaciente"));
                        }
                    }
                    responder(exchange, 200, vinculado);
                    return;
                case "get_vinculaciones_array":
                    JSONArray vinculos = new JSONArray();
                    for (String id : vinculaciones.getOrDefault(partes[2], Collections.emptyList())) {
                        JSONObject datosPaciente = pacientePorId(id);
                        vinculos.put(new JSONObject().put("paciente_id", id)
                                .put("nombre", datosPaciente.getString("Nombre") + " " + datosPaciente.getString("Apellido"))
                                .put("datos", datosPaciente.toString()));
                    }
                    responder(exchange, 200, vinculos);
                    return;
                case "identify_medico":
                case "get_medico":
                    JSONObject medico = medico(partes[2]);
                    if (medico.has("IDMedico")) {
                        medico = new JSONObject(medico.toString());
                        medico.remove("pacientes");
                        if (ruta.equals("get_medico")) {
                            dispositivos.put(partes[4], "MEDICO/" + medico.getString("IDMedico"));
                        }
                    }
                    responder(exchange, 200, medico);
                    return;
                case "get_pacientes":
                    responder(exchange, 200, pacientesDe(medico(partes[2])));
                    return;
                case "get_pacientes_array":
                    JSONObject delMedico = new JSONObject().put("error", "Médico no encontrado");
                    for (JSONObject cadaMedico : valores(datos.getJSONObject("medicos"))) {
                        if (cadaMedico.getString("IDMedico").equals(partes[2])) {
                            delMedico = cadaMedico;
                        }
                    }
                    responder(exchange, 200, pacientesDe(delMedico));
                    return;
                case "get_ordenes":
                    responder(exchange, 200, lista(datos.getJSONObject("ordenes"), partes[2]));
                    return;
                case "get_resultados":
                    responder(exchange, 200, lista(datos.getJSONObject("resultados"), partes[2] + "/" + partes[3]));
                    return;
                case "get_resultado_unido":
                    enviarArchivo(exchange, new File(carpeta, "pdf/" + partes[2] + "_" + partes[3] + ".pdf"), "application/pdf");
                    return;
                case "get_informacion":
                    responder(exchange, 200, datos.getJSONArray("informacion"));
                    return;
                case "database":
                    enviarArchivo(exchange, new File(carpeta, "db.sqlite"), "application/octet-stream");
                    return;
                case "cerrar_session":
                    sesionesCerradas.add(partes[2] + "/" + partes[3]);
                    responder(exchange, 200, new JSONObject().put("resultado", "ok"));
                    return;
                case "upload_token":
                    JSONObject cuerpo = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                    tokens.put(cuerpo.getString("uuid"), cuerpo.getString("token"));
                    responder(exchange, 200, new JSONObject().put("resultado", "ok"));
                    return;
                case "check_version.php":
                    enviar(exchange, 200, "text/html", datos.getString("version").getBytes(StandardCharsets.UTF_8));
                    return;
                default:
                    responder(exchange, 404, new JSONObject().put("error", "Ruta desconocida"));
            }
        } catch (JSONException | RuntimeException e) {
            enviar(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject paciente(String codigo) throws JSONException {
        JSONObject pacientes = datos.getJSONObject("pacientes");
        return pacientes.has(codigo) ? pacientes.getJSONObject(codigo)
                : new JSONObject().put("error", "Código de paciente no encontrado");
    }

    private JSONObject pacientePorId(String id) throws JSONException {
        for (JSONObject paciente : valores(datos.getJSONObject("pacientes"))) {
            if (paciente.getString("IDPaciente").equals(id)) {
                return paciente;
            }
        }
        throw new JSONException("Paciente " + id + " no encontrado");
    }

    private static JSONArray lista(JSONObject porClave, String clave) {
        JSONArray lista = porClave.optJSONArray(clave);
        return lista != null ? lista : new JSONArray();
    }

    private static List<JSONObject> valores(JSONObject porCodigo) throws JSONException {
        List<JSONObject> valores = new ArrayList<>();
        for (Iterator<String> codigos = porCodigo.keys(); codigos.hasNext(); ) {
            valores.add(porCodigo.getJSONObject(codigos.next()));
        }
        return valores;
    }

    private JSONObject medico(String codigo) throws JSONException {
        JSONObject medicos = datos.getJSONObject("medicos");
        return medicos.has(codigo) ? medicos.getJSONObject(codigo)
                : new JSONObject().put("error", "Código de médico no encontrado");
    }

    private JSONArray pacientesDe(JSONObject medico) throws JSONException {
        if (medico.has("error")) {
            return new JSONArray().put(medico);
        }
        JSONArray pacientes = new JSONArray();
        JSONArray ids = medico.getJSONArray("pacientes");
        for (int i = 0; i < ids.length(); i++) {
            pacientes.put(pacientePorId(ids.getString(i)));
        }
        return pacientes;
    }

    private void enviarArchivo(HttpExchange exchange, File archivo, String tipo) throws IOException, JSONException {
        if (archivo.isFile()) {
            enviar(exchange, 200, tipo, Files.readAllBytes(archivo.toPath()));
        } else {
            responder(exchange, 404, new JSONObject().put("error", "Archivo no encontrado"));
        }
    }

    private void responder(HttpExchange exchange, int codigo, Object json) throws IOException {
        enviar(exchange, codigo, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void enviar(HttpExchange exchange, int codigo, String tipo, byte[] cuerpo) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", tipo);
        exchange.sendResponseHeaders(codigo, cuerpo.length);
        try (OutputStream salida = exchange.getResponseBody()) {
            salida.write(cuerpo);
        }
    }
}
