package py.com.mambo.analiza;

import android.app.Application;

/**
 * The application. CtxSingleton takes its context from the running instance.
 */
public class App extends Application {

    private static App instancia;

    public static App get() {
        return instancia;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instancia = this;
    }
}
