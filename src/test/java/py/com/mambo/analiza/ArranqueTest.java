/*
 * Robolectric tests of the launch screen Splash, using PruebaBase's helpers to build activities
 * and read the next started intent. They check that a first start creates both databases and a
 * uuid, then opens the menu once the main looper idles 700 ms. They check that denied storage
 * permission leads to a request for four permissions and nothing else. They check that
 * notification extras route to the PDF viewer, or with only a title to the menu.
 */
package py.com.mambo.analiza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class ArranqueTest extends PruebaBase {

    @Test
    public void splashCreaLasBasesGuardaUuidYAbreElMenu() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();

        assertTrue(ctx.preferences.contains("uuid"));
        // The copied main file must be non-empty and hold the six asset rows, while the local
        // pacientes table starts empty.
        assertTrue(new File(DBHandler.DB_PATH + DBHandler.DB_NAME).length() > 0);
        assertEquals(6, ctx.queryListPrincipal("select * from analisis").size());
        assertEquals(0, ctx.queryList("select * from pacientes").size());
        // Nothing is started before the looper advances, so the menu launch is delayed rather than
        // immediate.
        assertNull(siguiente(splash));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(MainActivity.class.getName(), siguiente(splash).getComponent().getClassName());
        assertTrue(splash.isFinishing());

        String uuid = ctx.preferences.getString("uuid", "");
        // A second launch must keep the same uuid rather than generate a new one.
        Robolectric.buildActivity(Splash.class).setup();
        assertEquals(uuid, ctx.preferences.getString("uuid", ""));
    }

    @Test
    public void splashSinPermisosLosPideYNoArranca() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));

        assertFalse(ctx.preferences.contains("uuid"));
        assertEquals(4, shadowOf(splash).getLastRequestedPermission().requestedPermissions.length);
        // The first next intent is the system permission request; the one after is null, so no
        // screen follows it.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", siguiente(splash).getAction());
        assertNull(siguiente(splash));
    }

    @Test
    public void notificacionAbreElResultadoDeLaOrden() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Splash.class)
                .putExtra("filename", "2024_15.pdf").putExtra("titulo", "Resultado")
                .putExtra("CodOrden", "15").putExtra("OrdenAnho", "2024");
        Splash splash = abrir(Splash.class, intent);

        Intent verPdf = siguiente(splash);
        assertEquals(VerPDF.class.getName(), verPdf.getComponent().getClassName());
        assertEquals("15", verPdf.getStringExtra("CodOrden"));
        assertEquals("2024", verPdf.getStringExtra("OrdenAnho"));

        Splash soloTitulo = abrir(Splash.class, new Intent(RuntimeEnvironment.getApplication(), Splash.class)
                .putExtra("titulo", "Novedades"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        assertEquals(MainActivity.class.getName(), siguiente(soloTitulo).getComponent().getClassName());
    }
}
