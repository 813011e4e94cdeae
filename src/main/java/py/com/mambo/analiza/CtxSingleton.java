/*
 * Holds one Ctx for the whole process, built when the class loads from the application context
 * from App.get(); if that is null, it sleeps one second and tries once more.
 */
package py.com.mambo.analiza;

import android.content.Context;
import android.os.SystemClock;

public class CtxSingleton {

    private static final CtxSingleton ourInstance = new CtxSingleton();
    public Ctx ctx;

    public static CtxSingleton getInstance() {
        return ourInstance;
    }

    private CtxSingleton() {
        App application = App.get();
        Context context;
        if (application != null) {
            context = application.getApplicationContext();
        } else {
            SystemClock.sleep(1000);
            context = App.get().getApplicationContext();
        }
        ctx = new Ctx(context);
    }
}
