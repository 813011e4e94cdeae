/*
 * Robolectric tests of the analysis guide, its description screen, the information screen and the
 * main menu's version check, run against PruebaBase's replacement server after conectar. With the
 * server stopped the guide shows the six packaged analyses; with it running the guide downloads a
 * database of eight. Server data is edited through servidor.datos to produce error replies and a
 * newer published version, and dialogs are awaited by their text.
 */
package py.com.mambo.analiza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.SearchView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.Collections;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class GuiaTest extends PruebaBase {

    @Before
    public void conectarApp() {
        conectar();
    }

    private static String texto(android.app.Activity pantalla, int id) {
        return ((TextView) pantalla.findViewById(id)).getText().toString();
    }

    @Test
    public void guiaListaConLetrasYFiltraPorNombreYPreparacion() {
        servidor.detener();
        GuiaAnalisis guia = abrir(GuiaAnalisis.class);

        assertEquals(6, filas(guia, R.id.list).size());
        // Row text is compared as name and preparation separated by " | ".
        assertEquals("Colesterol total | Ayuno de 12 horas. Cena liviana la noche anterior.", filas(guia, R.id.list).get(0));
        StickyListHeadersListView lista = (StickyListHeadersListView) guia.findViewById(R.id.list);
        // Headers are keyed by the first letter of the name, so row 0 (Colesterol) has header id
        // 'C' and row 1 shows the header G for Glucosa.
        assertEquals('C', lista.getAdapter().getHeaderId(0));
        assertEquals("G", ((TextView) lista.getAdapter().getHeaderView(1, null, lista)).getText().toString());

        ((SearchView) guia.findViewById(R.id.searchView)).setQuery("orina", false);
        assertEquals(Arrays.asList("Orina simple | Primera orina de la mañana en frasco estéril.",
                "Urocultivo | Primera orina de la mañana, previo aseo, en frasco estéril."), filas(guia, R.id.list));
    }

    @Test
    public void guiaDescargaLaBaseDelServidor() {
        GuiaAnalisis guia = abrir(GuiaAnalisis.class);
        // The download is asynchronous, so the test waits until the list reaches eight rows.
        esperar(() -> filas(guia, R.id.list).size() == 8);
        assertTrue(filas(guia, R.id.list).contains("Vitamina D | Ayuno de 4 horas."));

        // A fresh Ctx opening the databases again proves the downloaded file replaced the main
        // database on disk, not only the list in memory.
        Ctx siguienteInicio = new Ctx(guia.getApplicationContext());
        siguienteInicio.connectDb();
        assertEquals(8, siguienteInicio.queryListPrincipal("select * from analisis").size());
        siguienteInicio.closeDB();
    }

    @Test
    public void descripcionMuestraElAnalisisPulsado() {
        servidor.detener();
        GuiaAnalisis guia = abrir(GuiaAnalisis.class);
        fila(guia, R.id.list, 1).performClick();
        Intent intent = siguiente(guia);
        // Clicking the second row passes that analysis's id, 2, as a string extra.
        assertEquals("2", intent.getStringExtra("id"));

        Description descripcion = abrir(Description.class, intent);
        assertEquals("Glucosa", texto(descripcion, R.id.nombreTextView));
        assertEquals("Ayuno de 8 horas.", texto(descripcion, R.id.preparacionTextView));
    }

    @Test
    public void informacionMuestraSucursalesWebYCorreo() {
        Information informacion = abrir(Information.class);
        esperar(() -> filas(informacion, R.id.informacionSucursalesListView).size() == 2);

        assertEquals("Casa central | Av. Principal 123\nLunes a sábado de 6:00 a 18:00".replace("\n", " | "),
                filas(informacion, R.id.informacionSucursalesListView).get(0));
        assertEquals("analiza.example", texto(informacion, R.id.informacionWebTextView));
        assertEquals("contacto@analiza.example", texto(informacion, R.id.informacionMailTextView));
    }

    @Test
    public void informacionMuestraElErrorDelServidor() throws Exception {
        servidor.datos.put("informacion", new JSONArray("[{\"error\":\"Información no disponible\"}]"));
        Information informacion = abrir(Information.class);
        esperarDialogo("Información no disponible");
        assertEquals(Collections.emptyList(), filas(informacion, R.id.informacionSucursalesListView));

        servidor.detener();
        // With no retries, the connection dialog appears after the first failure, and the spinner
        // must be hidden.
        ctx.MAX_RETRY_COUNT = 0;
        Information sinServidor = abrir(Information.class);
        esperarDialogo("Verificar conexion a Internet");
        assertEquals(View.GONE, sinServidor.findViewById(R.id.mainProgressBar).getVisibility());
    }

    @Test
    public void versionPublicadaDistintaOfreceActualizar() throws Exception {
        MainActivity igual = abrir(MainActivity.class);
        esperar(() -> igual.latestVersion != null);
        assertEquals("1.0", igual.latestVersion);
        // A published version equal to the installed 1.0 leaves dialog null; setting the server's
        // version to 1.1 must raise an AlertDialog offering the update.
        assertNull(igual.dialog);

        servidor.datos.put("version", "1.1");
        abrir(MainActivity.class);
        esperarDialogo("¡Actualización disponible!");
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
    }
}
