/*
 * Tests the patient and doctor identification screens, linking family members, the menu's sync and
 * logout, Ctx.getData and the user-type chooser, all against ServidorLab. Each test checks both
 * sides: the server's maps of devices, tokens, links and closed sessions, and the app's
 * preferences and local pacientes table. A typical step types a code with ingresarCodigo, waits
 * for the dialog that the server reply brings, and answers it with pulsar or pulsarSi.
 */
package py.com.mambo.analiza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import com.google.firebase.iid.FirebaseInstanceId;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class PacientesTest extends PruebaBase {

    /**
     * Profile of patient 101 as it is stored under the "paciente" preference, so that a test can
     * start with a patient session already open.
     */
    static final String ANA = "{\"IDPaciente\":\"101\",\"Nombre\":\"Ana\",\"Apellido\":\"Paz\"}";

    @Before
    public void conectarApp() {
        conectar();
    }

    /**
     * The click sends the request in the background, so callers wait for the resulting dialog
     * rather than checking right away.
     */
    private void ingresarCodigo(android.app.Activity pantalla, String codigo) {
        ((EditText) pantalla.findViewById(R.id.codigoEditText)).setText(codigo);
        pantalla.findViewById(R.id.ingresarButton).performClick();
    }

    private int cantidadPacientes() {
        // Counts every row of the local pacientes table; the tests expect 0 when no patient has
        // been stored or all were removed.
        return ctx.queryList("select * from pacientes").size();
    }

    @Test
    public void codigoVacioODesconocidoSeRechaza() {
        IdentificacionPaciente pantalla = abrir(IdentificacionPaciente.class);

        ingresarCodigo(pantalla, "");
        // This is checked without esperar, so the empty-code dialog must already be showing when
        // the click returns.
        assertTrue(textoDialogo().contains("Favor ingresar el código"));
        pulsar(DialogInterface.BUTTON_NEUTRAL);

        ingresarCodigo(pantalla, "NOEXISTE");
        // For a code missing from datos.json the server answers only {"error": "Código de paciente
        // no encontrado"}, and the screen must show that text.
        esperarDialogo("Código de paciente no encontrado");
        // After a rejected code the button must be usable again and no patient may be stored.
        assertTrue(pantalla.findViewById(R.id.ingresarButton).isEnabled());
        assertFalse(ctx.preferences.contains("paciente"));
    }

    @Test
    public void pacienteSeIdentificaRegistraElTokenYVeSuGrupo() {
        IdentificacionPaciente pantalla = abrir(IdentificacionPaciente.class);

        ingresarCodigo(pantalla, "ANA123");
        esperarDialogo("Es usted Ana Paz?");
        pulsarSi();
        esperar(() -> pantalla.isFinishing());

        assertTrue(ctx.preferences.getString("paciente", "").contains("\"IDPaciente\":\"101\""));
        // get_paciente stores the fourth path segment, the uuid that conectar saved, as the key of
        // "PACIENTE/101".
        assertEquals("PACIENTE/101", servidor.dispositivos.get("uuid-prueba"));
        // The token arrives in a later upload_token request, so the test waits for it before
        // comparing it with the Firebase token.
        esperar(() -> servidor.tokens.containsKey("uuid-prueba"));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), servidor.tokens.get("uuid-prueba"));
        Intent grupo = siguiente(pantalla);
        assertEquals(GrupoFamiliar.class.getName(), grupo.getComponent().getClassName());
        // A newly identified patient's group holds only that patient.
        assertEquals(Collections.singletonList("Ana Paz"), filas(abrir(GrupoFamiliar.class, grupo), R.id.list));
    }

    @Test
    public void familiarSeVinculaUnaSolaVez() throws Exception {
        guardar("paciente", ANA);
        // Linking the same code twice must leave one local row and one server link, because
        // vincular_paciente skips an id that is already in the list.
        for (int vez = 0; vez < 2; vez++) {
            IdentificacionPaciente pantalla = abrir(IdentificacionPaciente.class);
            ingresarCodigo(pantalla, "LUIS456");
            esperarDialogo("Agregar a Luis Gómez?");
            pulsarSi();
            esperar(() -> pantalla.isFinishing());
            assertEquals(1, cantidadPacientes());
        }

        assertEquals(Collections.singletonList("102"), servidor.vinculaciones.get("101"));
        assertEquals(Arrays.asList("Ana Paz", "Luis Gómez"), filas(abrir(GrupoFamiliar.class), R.id.list));

        // This entry has no IDPaciente, so vincular_paciente records nothing; the screen must stay
        // open with its button enabled and its progress bar hidden.
        servidor.datos.getJSONObject("pacientes").put("PUNTO77", new JSONObject().put("punto_id", "77").put("nombre", "Mario Ruiz"));
        IdentificacionPaciente otro = abrir(IdentificacionPaciente.class);
        ingresarCodigo(otro, "PUNTO77");
        esperarDialogo("Agregar a Mario Ruiz?");
        pulsarSi();
        esperar(() -> otro.findViewById(R.id.ingresarButton).isEnabled());
        assertEquals(View.INVISIBLE, otro.findViewById(R.id.mainProgressBar).getVisibility());
    }

    @Test
    public void medicoSeIdentificaYVeSusPacientes() {
        IdentificacionMedico pantalla = abrir(IdentificacionMedico.class);

        ingresarCodigo(pantalla, "MED100");
        // get_medico answers with a copy that has no "pacientes" field and records "MEDICO/201"
        // for the device uuid.
        esperarDialogo("Es usted Carlos Vera?");
        pulsarSi();
        esperar(() -> pantalla.isFinishing());

        assertTrue(ctx.preferences.getString("medico", "").contains("\"IDMedico\":\"201\""));
        assertEquals("MEDICO/201", servidor.dispositivos.get("uuid-prueba"));
        Intent lista = siguiente(pantalla);
        assertEquals(DoctorPacientes.class.getName(), lista.getComponent().getClassName());
        // The doctor's patients are listed in the order of the ids in the doctor's entry.
        assertEquals(Arrays.asList("Ana Paz", "Rosa Benítez"), filas(abrir(DoctorPacientes.class, lista), R.id.list));
    }

    @Test
    public void medicoPuedeNegarseYSinPacientesVeSuListaVacia() throws Exception {
        IdentificacionMedico pantalla = abrir(IdentificacionMedico.class);
        ingresarCodigo(pantalla, "MED100");
        esperarDialogo("Es usted Carlos Vera?");
        // Declining must return the screen to a state where another try is possible.
        pulsar(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(pantalla.findViewById(R.id.ingresarButton).isEnabled());

        // medico() returns the live entry from datos, so emptying its list makes pacientesDe
        // answer [] and no patient row is stored.
        servidor.datos.getJSONObject("medicos").getJSONObject("MED100").put("pacientes", new JSONArray());
        ingresarCodigo(pantalla, "MED100");
        esperarDialogo("Es usted Carlos Vera?");
        pulsarSi();
        esperar(() -> pantalla.isFinishing());
        assertEquals(DoctorPacientes.class.getName(), siguiente(pantalla).getComponent().getClassName());
        assertEquals(0, cantidadPacientes());
    }

    @Test
    public void menuSincronizaYCierraLaSesion() {
        guardar("paciente", ANA);
        // The link is put straight into the server's map, so the menu's sync finds patient 103 and
        // stores that patient as the only local row.
        servidor.vinculaciones.put("101", Collections.singletonList("103"));

        MainActivity menu = abrir(MainActivity.class);
        esperar(() -> cantidadPacientes() == 1);
        assertEquals("Rosa Benítez", ctx.queryMap("select nombre from pacientes").get("nombre"));
        ImageButton salir = (ImageButton) menu.findViewById(R.id.exitImageButton);
        assertTrue(salir.isEnabled());

        salir.performClick();
        esperarDialogo("¿Desea cerrar sesión?");
        pulsarSi();
        // Logout is done once the toast shows; by then the server must have recorded the session,
        // and the preference, local rows and exit button must all be cleared.
        esperar(() -> "Sesion cerrada".equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(Collections.singletonList("PACIENTE/101"), servidor.sesionesCerradas);
        assertFalse(ctx.preferences.contains("paciente"));
        assertEquals(0, cantidadPacientes());
        assertFalse(salir.isEnabled());
    }

    @Test
    public void cerrarSesionDetieneLaSincronizacionPendiente() throws Exception {
        guardar("paciente", ANA);
        // Id 999 is missing, so pacientePorId throws and the server answers 500; the wait is for
        // MainActivity to log that failure.
        servidor.vinculaciones.put("101", Collections.singletonList("999"));
        MainActivity menu = abrir(MainActivity.class);
        esperar(() -> !ShadowLog.getLogsForTag("MainActivity").isEmpty());

        menu.findViewById(R.id.exitImageButton).performClick();
        pulsarSi();
        esperar(() -> "Sesion cerrada".equals(ShadowToast.getTextOfLatestToast()));
        // The link becomes valid only after logout, and both looper time and real time are
        // advanced so that any sync still pending could run; the table must stay empty.
        servidor.vinculaciones.put("101", Collections.singletonList("103"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Thread.sleep(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, cantidadPacientes());
    }

    @Test
    public void getDataAceptaTodoExitoYAvisaDelErrorInterno() throws Exception {
        // A separate server on a free port answers 201 with the same body on every path, and 500
        // on paths that contain "cerrar".
        HttpServer otro = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        otro.createContext("/", exchange -> {
            byte[] cuerpo = "{\"resultado\":\"ok\"}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().contains("cerrar") ? 500 : 201, cuerpo.length);
            exchange.getResponseBody().write(cuerpo);
            exchange.close();
        });
        otro.start();
        ctx.serverUrl = "http://127.0.0.1:" + otro.getAddress().getPort();
        try {
            // A 201 reply counts as success and its body is returned unchanged.
            assertEquals("{\"resultado\":\"ok\"}", ctx.getData("upload_token", new JSONObject()));
            // A 500 reply gives null plus an "Error interno de servidor" toast.
            assertNull(ctx.getData("cerrar_session/PACIENTE/101", null));
            esperar(() -> "Error interno de servidor".equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            // Stopping it in finally frees the port even when an assertion fails.
            otro.stop(0);
        }
    }

    @Test
    public void eleccionLlevaALaSesionGuardadaOALaIdentificacion() {
        EleccionTipoUsuario eleccion = abrir(EleccionTipoUsuario.class);
        // The handler is called directly, with a null view.
        eleccion.goIdentificacionMedico(null);
        assertEquals(IdentificacionMedico.class.getName(), siguiente(eleccion).getComponent().getClassName());

        guardar("medico", "{\"IDMedico\":\"201\",\"Nombre\":\"Carlos\",\"Apellido\":\"Vera\"}");
        eleccion = abrir(EleccionTipoUsuario.class);
        // With a doctor session stored, the chooser closes at once and goes to that doctor's
        // patient list.
        assertTrue(eleccion.isFinishing());
        assertEquals(DoctorPacientes.class.getName(), siguiente(eleccion).getComponent().getClassName());

        // clear removes the doctor session, so the stored patient decides where the chooser goes.
        ctx.preferences.edit().clear().putString("paciente", ANA).commit();
        eleccion = abrir(EleccionTipoUsuario.class);
        assertEquals(GrupoFamiliar.class.getName(), siguiente(eleccion).getComponent().getClassName());
    }
}
