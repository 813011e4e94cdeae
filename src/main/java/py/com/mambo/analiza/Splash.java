/*
 * Shows a splash screen and then decides where the app starts. Each time it resumes it checks
 * permissions and asks for them if any are missing. Once they are granted it opens the database
 * and, on first run, stores a new UUID and builds the databases. Extras carrying "filename" open
 * VerPDF with the order details, extras carrying "titulo" open the main menu at once, and
 * otherwise the main menu opens after a 700 ms delay.
 */
package py.com.mambo.analiza;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import java.util.UUID;

public class Splash extends AppCompatActivity {
  private final int SPLASH_DISPLAY_LENGTH = 700;
  Ctx ctx;
  /**
   * Created on the main thread with the activity, so posted runnables run on the UI thread.
   */
  Handler handler = new Handler();

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_splash);
    ctx= CtxSingleton.getInstance().ctx;
  }

  @Override
  protected void onResume() {
    super.onResume();
    // This runs on every resume, so returning from the permission dialog checks again and
    // continues once access is granted.
    if(!ctx.tienePermisosOtorgados(this)) {
      Log.d("denegado","denegado");
      ctx.pedirTodosLosPermisos(this);
    }
    else {
      Log.d("otorgado", "otorgado");
      inicializar();
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    // onResume schedules the main menu again, so a delay still pending is dropped here.
    handler.removeCallbacksAndMessages(null);
  }

  void inicializar() {
    ctx.connectDb();
    // A missing "uuid" marks the first run. Because the UUID is saved with a synchronous commit,
    // both databases are force-created only once.
    if (!ctx.preferences.contains("uuid")) {
      String uuid = UUID.randomUUID().toString();
      SharedPreferences.Editor prefsEditor = ctx.preferences.edit();
      prefsEditor.putString("uuid", uuid);
      prefsEditor.commit();
      ctx.db.forceCreateDataBase();
      ctx.db.forceCreateDataBaseLocal();
    }
    Log.d("UUID", ctx.preferences.getString("uuid", "NADA"));

    // If the extras hold only "titulo", they are logged and the main menu is opened.
    if (getIntent().getExtras() != null && (getIntent().getExtras().containsKey("filename") || getIntent().getExtras().containsKey("titulo"))) {
      for (String key : getIntent().getExtras().keySet()) {
        Object value = getIntent().getExtras().get(key);
        Log.d("Extra", String.format("%s %s (%s)", key,
          value.toString(), value.getClass().getName()));
      }
      if (getIntent().getExtras().containsKey("filename")) {
        Log.d("Extra","Should show PDF");
        Intent mainIntent = new Intent(getApplicationContext(), VerPDF.class);
        mainIntent.putExtra("nombre",getIntent().getExtras().getString("nombre_analisis"));
        mainIntent.putExtra("path",getIntent().getExtras().getString("filename"));
        // This second "nombre" put replaces the one above, so VerPDF receives the "titulo" value
        // under that key.
        mainIntent.putExtra("nombre",getIntent().getExtras().getString("titulo"));
        mainIntent.putExtra("CodOrden",getIntent().getExtras().getString("CodOrden"));
        mainIntent.putExtra("OrdenAnho",getIntent().getExtras().getString("OrdenAnho"));
        Splash.this.startActivity(mainIntent);
        Splash.this.finish();
      } else {
        Splash.this.startActivity(new Intent(Splash.this, MainActivity.class));
        Splash.this.finish();
      }
    }
    else {

      /* New Handler to start the Menu-Activity
             * and close this Splash-Screen after a short delay.*/
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          /* Create an Intent that will start the Menu-Activity. */
          Intent mainIntent = new Intent(Splash.this, MainActivity.class);
          Splash.this.startActivity(mainIntent);
          Splash.this.finish();
        }
      }, SPLASH_DISPLAY_LENGTH);
    }
  }
}
