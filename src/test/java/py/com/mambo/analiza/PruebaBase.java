/*
 * Gives every test a freshly started ServidorLab on a free port, a new Ctx aimed at it and
 * installed in CtxSingleton, and HTTP proxy properties that point at that same port; after each
 * test it closes the database, stops the server and clears those properties. Subclasses call
 * conectar from their own @Before, open screens with abrir, and use esperar, which idles the main
 * looper in a loop, for anything that waits on a reply. The dialog and list helpers turn what the
 * screens show into plain text that tests can compare.
 */
package py.com.mambo.analiza;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import py.com.mambo.analiza.stubs.ServidorLab;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/** Starts the server replacement and a fresh Ctx pointed at it, as the app's start would. */
@RunWith(RobolectricTestRunner.class)
public abstract class PruebaBase {
    /**
     * Both fields are created again before each test, so data a test changes on the server or in
     * ctx does not reach other tests.
     */
    protected ServidorLab servidor;
    protected Ctx ctx;

    @Before
    public void prepararServidor() throws Exception {
        // Granted up front so the app's network and storage permission checks pass.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The path is relative to the working directory; datos.json is read again for each test.
        servidor = new ServidorLab(new File("stubs/servidor"));
        ctx = new Ctx(RuntimeEnvironment.getApplication());
        ctx.serverUrl = servidor.iniciar();
        // Code that reads CtxSingleton gets this instance, the one aimed at the local server.
        CtxSingleton.getInstance().ctx = ctx;
        // Plain HTTP requests to other hosts are sent through the local server as a proxy;
        // ServidorLab routes by the first path segment, so they reach the same handlers.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(servidor.getPuerto()));
    }

    @After
    public void detenerServidor() {
        // The database is closed before the server stops, and the proxy properties are cleared so
        // later tests do not inherit this port.
        ctx.closeDB();
        servidor.detener();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /** What Splash leaves behind on a first run: both databases and a uuid. */
    protected void conectar() {
        ctx.connectDb();
        // ServidorLab records devices under this uuid, so tests look it up as "uuid-prueba".
        ctx.preferences.edit().putString("uuid", "uuid-prueba").commit();
    }

    protected void guardar(String clave, String json) {
        ctx.preferences.edit().putString(clave, json).commit();
    }

    protected static <T extends Activity> T abrir(Class<T> clase, Intent intent) {
        // setup takes the activity through create, start and resume, so its views exist when it is
        // returned.
        return Robolectric.buildActivity(clase, intent).setup().get();
    }

    protected static <T extends Activity> T abrir(Class<T> clase) {
        return abrir(clase, new Intent(RuntimeEnvironment.getApplication(), clase));
    }

    /** Runs the main looper until the condition holds, as replies and AsyncTasks reach it. */
    protected static void esperar(BooleanSupplier condicion) {
        // The condition gets up to 15 seconds of real time; after that the test fails.
        long limite = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < limite) {
            // Idling runs everything queued on the main looper, including results that background
            // work has posted.
            shadowOf(Looper.getMainLooper()).idle();
            if (condicion.getAsBoolean()) {
                return;
            }
            try {
                // Sleeping lets the server and background threads move on before the next check.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        fail("la condición no se cumplió a tiempo");
    }

    protected static Intent siguiente(Activity activity) {
        // Each call takes the next started intent off the activity's queue, so a second call gives
        // the intent started after it, or null.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Every text of the latest dialog still showing, or "" when none is. */
    protected static String textoDialogo() {
        Dialog dialogo = ShadowDialog.getLatestDialog();
        // Texts from the whole dialog window are joined, one per line, so a check can look for a
        // substring of the message or of a button label.
        return dialogo == null || !dialogo.isShowing() ? "" : textos(dialogo.getWindow().getDecorView());
    }

    protected static void esperarDialogo(String texto) {
        esperar(() -> textoDialogo().contains(texto));
    }

    protected static void pulsar(int boton) {
        Dialog dialogo = ShadowDialog.getLatestDialog();
        // The app shows both support and framework AlertDialogs, and the button must be looked up
        // on the matching class.
        if (dialogo instanceof android.support.v7.app.AlertDialog) {
            ((android.support.v7.app.AlertDialog) dialogo).getButton(boton).performClick();
        } else {
            ((android.app.AlertDialog) dialogo).getButton(boton).performClick();
        }
        // Idling runs the work the click posted, such as dismissing the dialog or sending a
        // request.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void pulsarSi() {
        pulsar(DialogInterface.BUTTON_POSITIVE);
    }

    /**
     * Walks the view tree depth first and adds each TextView's text followed by a newline; buttons
     * and edit fields are TextViews, so their texts are included too.
     */
    protected static String textos(View view) {
        StringBuilder texto = new StringBuilder();
        if (view instanceof TextView) {
            texto.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texto.append(textos(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texto.toString();
    }

    /** The rows a list shows, each as its texts joined by " | ". */
    protected static List<String> filas(Activity activity, int idLista) {
        View lista = activity.findViewById(idLista);
        ListAdapter adapter = lista instanceof StickyListHeadersListView
                ? ((StickyListHeadersListView) lista).getAdapter() : ((android.widget.ListView) lista).getAdapter();
        List<String> filas = new ArrayList<>();
        // A list with no adapter yet gives an empty list, which lets esperar keep polling.
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            // Rows are built from the adapter, so rows outside the visible area are included; a
            // row with texts "QUIMICA" and "12-03-2024" gives "QUIMICA\n12-03-2024\n", which
            // becomes "QUIMICA | 12-03-2024".
            filas.add(textos(fila(activity, idLista, i)).trim().replace("\n", " | "));
        }
        return filas;
    }

    protected static View fila(Activity activity, int idLista, int posicion) {
        View lista = activity.findViewById(idLista);
        if (lista instanceof StickyListHeadersListView) {
            StickyListHeadersListView sticky = (StickyListHeadersListView) lista;
            // A new row view is built each time, with no view to reuse, and a sticky list's rows
            // take the wrapped ListView as their parent.
            return sticky.getAdapter().getView(posicion, null, sticky.getWrappedList());
        }
        android.widget.ListView listView = (android.widget.ListView) lista;
        return listView.getAdapter().getView(posicion, null, listView);
    }
}
