/*
 * Tests the order list, the result list and the PDF viewer against the local ServidorLab, after
 * conectar has created the databases and stored the uuid. The private helpers build intents with
 * patient or order extras, locate files in the Download folder of external storage, and set
 * Robolectric's network state for each connection type. Screens fill only after the server
 * replies, so every check first waits with esperar, then reads rows through filas and follows the
 * intents that clicks start through siguiente.
 */
package py.com.mambo.analiza;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

public class OrdenesTest extends PruebaBase {

    @Before
    public void conectarApp() {
        // JUnit runs the superclass's @Before methods first, so ctx already points at the started
        // server when the databases and uuid are set up here.
        conectar();
    }

    /**
     * Patient 101 is the one the tests expect two orders for, served by get_ordenes from the
     * ordenes entry of datos.json.
     */
    private Intent ordenesDeAna() {
        return new Intent(RuntimeEnvironment.getApplication(), Ordenes.class)
                .putExtra("IDPaciente", "101").putExtra("nombre", "Ana Paz");
    }

    private Intent verPdf(String ordenAnho, String codOrden) {
        return new Intent(RuntimeEnvironment.getApplication(), VerPDF.class)
                .putExtra("OrdenAnho", ordenAnho).putExtra("CodOrden", codOrden);
    }

    /**
     * The viewer is expected to save each download here as OrdenAnho_CodOrden.pdf, the same name
     * the server uses for its file.
     */
    private static File descargado(String nombre) {
        return new File(Environment.getExternalStorageDirectory(), "Download/" + nombre);
    }

    private static ConnectivityManager redes() {
        return (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * The detailed state is looked up by the coarse state's name, which works for CONNECTED and
     * DISCONNECTED, the only states passed in; the connection is marked available with subtype 0.
     */
    private static NetworkInfo red(int tipo, NetworkInfo.State estado) {
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.valueOf(estado.name()), tipo, 0, true, estado);
    }

    /**
     * Both mobile and wifi must be marked disconnected, since either one alone would count as a
     * connection.
     */
    private static void sinInternet() {
        for (int tipo : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            shadowOf(redes()).setNetworkInfo(tipo, red(tipo, NetworkInfo.State.DISCONNECTED));
        }
    }

    private static void assertMuestraElPdf(VerPDF pantalla) {
        // The fragment is attached only after the PDF is ready, so this wait comes before the
        // title and page image are checked.
        esperar(() -> pantalla.getSupportFragmentManager().findFragmentByTag(VerPDF.FRAGMENT_PDF_RENDERER_BASIC) != null);
        assertEquals("Resultados", ((TextView) pantalla.findViewById(R.id.titulo)).getText().toString());
        assertNotNull(((ImageView) pantalla.findViewById(R.id.image)).getDrawable());
    }

    @Test
    public void ordenesMuestranUnidadYFechaYQuedanGuardadas() throws Exception {
        // get_ordenes reads datos on each request, so an order added to the running server for
        // patient 103 shows up without restarting it; the expected row gives the unit's name
        // rather than its code 6, and the load date unchanged.
        servidor.datos.getJSONObject("ordenes").put("103", new JSONArray().put(new JSONObject().put("CodOrden", "31")
                .put("OrdenAnho", "2024").put("CodUnidadLab", "6").put("FechaCarga", "2024-04-20 09:05:00")));
        Ordenes deRosa = abrir(Ordenes.class, new Intent(RuntimeEnvironment.getApplication(), Ordenes.class)
                .putExtra("IDPaciente", "103").putExtra("nombre", "Rosa Benítez"));
        esperar(() -> filas(deRosa, R.id.list).size() == 1);
        assertEquals(Arrays.asList("ORINA | 2024-04-20 09:05:00"), filas(deRosa, R.id.list));

        Ordenes ordenes = abrir(Ordenes.class, ordenesDeAna());
        // The list fills only when the reply arrives, so the wait is for both rows.
        esperar(() -> filas(ordenes, R.id.list).size() == 2);

        assertEquals("Ana Paz", ((TextView) ordenes.findViewById(R.id.pacienteNombre)).getText().toString());
        assertEquals(Arrays.asList("QUIMICA | 12-03-2024", "HEMOGRAMA | 05-01-2024"), filas(ordenes, R.id.list));

        // With the server stopped, the reopened screen must still show both rows in the same
        // order, which it can only take from what the first load stored.
        servidor.detener();
        assertEquals(Arrays.asList("QUIMICA | 12-03-2024", "HEMOGRAMA | 05-01-2024"),
                filas(abrir(Ordenes.class, ordenesDeAna()), R.id.list));
    }

    @Test
    public void ordenAbreSuPdfDescargadoDelServidor() throws Exception {
        Ordenes ordenes = abrir(Ordenes.class, ordenesDeAna());
        esperar(() -> filas(ordenes, R.id.list).size() == 2);
        // Row 1 is the second and older order, whose intent must carry CodOrden 15 and year 2024.
        fila(ordenes, R.id.list, 1).performClick();
        Intent intent = siguiente(ordenes);
        assertEquals("15", intent.getStringExtra("CodOrden"));
        assertEquals("2024", intent.getStringExtra("OrdenAnho"));

        // With no mobile info and wifi connected, the viewer sees a connection and downloads
        // instead of falling back to a stored copy.
        shadowOf(redes()).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        shadowOf(redes()).setNetworkInfo(ConnectivityManager.TYPE_WIFI, red(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED));
        VerPDF pantalla = abrir(VerPDF.class, intent);
        assertMuestraElPdf(pantalla);
        // get_resultado_unido sends pdf/2024_15.pdf byte for byte, so the saved file must match it
        // exactly.
        assertArrayEquals(Files.readAllBytes(new File("stubs/servidor/pdf/2024_15.pdf").toPath()),
                Files.readAllBytes(descargado("2024_15.pdf").toPath()));
        assertTrue(pantalla.findViewById(R.id.next).isEnabled());
    }

    @Test
    public void sinInternetMuestraLaCopiaAnteriorOAvisaQueNoHay() throws Exception {
        sinInternet();
        // Files.copy does not create missing folders, so Download is created first.
        descargado("2024_27.pdf").getParentFile().mkdirs();
        Files.copy(new File("stubs/servidor/pdf/2024_27.pdf").toPath(), descargado("2024_27.pdf").toPath());

        // Order 27 already has a saved copy, so going offline brings a warning and, once
        // confirmed, that copy is shown.
        VerPDF conCopia = abrir(VerPDF.class, verPdf("2024", "27"));
        esperarDialogo("Resultado no actualizado");
        pulsarSi();
        assertMuestraElPdf(conCopia);

        // Order 31 has no saved copy, so confirming the warning must close the screen.
        VerPDF sinCopia = abrir(VerPDF.class, verPdf("2024", "31"));
        esperarDialogo("Sin internet");
        pulsarSi();
        assertTrue(sinCopia.isFinishing());
    }

    @Test
    public void resultadosDeLaOrdenAbrenSuPdf() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Resultados.class)
                .putExtra("CodOrden", "15").putExtra("OrdenAnho", "2024");
        Resultados resultados = abrir(Resultados.class, intent);
        esperar(() -> filas(resultados, R.id.list).size() == 2);

        // Both result dates are expected newest first, and the first row must open the viewer for
        // the same order.
        assertEquals(Arrays.asList("07-01-2024", "06-01-2024"), filas(resultados, R.id.list));
        fila(resultados, R.id.list, 0).performClick();
        Intent pdf = siguiente(resultados);
        assertEquals(VerPDF.class.getName(), pdf.getComponent().getClassName());
        assertEquals("15", pdf.getStringExtra("CodOrden"));
        assertEquals("2024", pdf.getStringExtra("OrdenAnho"));
    }
}
