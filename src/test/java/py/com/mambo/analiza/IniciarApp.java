package py.com.mambo.analiza;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;

import org.junit.Test;

/**
 * Starts the app under Robolectric, its host here: the launcher activity Splash, with the server
 * replacement running and ctx.serverUrl pointed at it, then the main menu it opens. Not a test:
 * README's start command runs it with -Dtest=IniciarApp.
 */
public class IniciarApp extends PruebaBase {

    @Test
    public void iniciar() {
        Splash splash = abrir(Splash.class);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        MainActivity menu = abrir(MainActivity.class, siguiente(splash));
        esperar(() -> menu.latestVersion != null);

        System.out.println("Servidor de reemplazo: " + ctx.serverUrl + ", versión publicada " + menu.latestVersion);
        System.out.println("Pantalla " + menu.getClass().getSimpleName() + ":\n" + textos(menu.getWindow().getDecorView()));
    }
}
