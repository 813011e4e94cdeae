/*
 * Serves as the home screen. On creation it refreshes the local pacientes table from the server
 * for the session stored in ctx.preferences, asks for the INTERNET permission, and compares the
 * installed version name with one read from a web page. Shared state lives in ctx, which holds the
 * "paciente"/"medico" JSON preferences, the database and the server URL. syncData picks an
 * endpoint for executeRequestArray, which replaces the table rows and retries failures after a
 * second while a session remains. Closing the session confirms with a dialog, tells the server off
 * the main thread, then wipes preferences, pending requests and local tables.
 */
package py.com.mambo.analiza;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class MainActivity extends AppCompatActivity {

    /**
     * Used only as the log tag for request errors.
     */
    String TAG = "MainActivity";

    /**
     * Taken from CtxSingleton in onCreate; every request, preference check and table write goes
     * through it.
     */
    Ctx ctx;

    /**
     * Serves as a log tag and as the Volley tag that cerrarSessiontask cancels by.
     */
    static final String REQUEST_TAG = "SYNCDATA";
    RequestQueue queue;

    ImageButton exitImageButton;

    //local ProgressBar
    ProgressBar mainProgressBar;

    /**
     * Raised before each request in pedirPermiso, so the first request there uses code 1, the next
     * 2, and so on.
     */
    int permisionCounter = 0;

    /**
     * Holds the update dialog shown by showUpdateDialog.
     */
    Dialog dialog;
    String latestVersion;
    /**
     * Filled from the package versionName in getCurrentVersion and compared case-insensitively
     * with latestVersion.
     */
    String currentVersion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Only logs the extras; a launch with no extras returns at once.
        displayIntentContent(getIntent().getExtras());

        // ctx and queue must be set before syncData, which reads ctx.preferences and adds requests
        // to queue. The sync callbacks touch neither view bound below, so binding them later is
        // enough.
        ctx = CtxSingleton.getInstance().ctx;
        queue = Volley.newRequestQueue(this);

        syncData();

        mainProgressBar = (ProgressBar) findViewById(R.id.mainProgressBar);
        exitImageButton = (ImageButton) findViewById(R.id.exitImageButton);

        String permissions[] = {android.Manifest.permission.INTERNET};
        if (!hasPermissions(this, permissions)) {
            ActivityCompat.requestPermissions(this, permissions, 1);
        }

        getCurrentVersion();
    }

    @Override
    protected void onResume() {
        super.onResume();
        displayIntentContent(getIntent().getExtras());
        // A session exists when either preference key is stored; the button state is recomputed on
        // each resume, so it reflects a login or logout done in another screen.
        if (ctx.preferences.contains("paciente") || ctx.preferences.contains("medico")) {
            Log.d("exit", "prende");
            exitImageButton.setEnabled(true);
            exitImageButton.setAlpha(1f);
        } else {
            Log.d("exit", "no prende");
            exitImageButton.setEnabled(false);
            exitImageButton.setAlpha(0.7f);
        }
    }

    /**
     * Check if the app has a permission.
     * @param context The android context.
     * @param permissions The permissions to check.
     * @return True if it has all the permissions, false otherwise.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
        // Below API 23, or with a null context or null array, the loop is skipped and the method
        // reports true; an empty array also yields true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Ask for a permission dynamically.
     * @param permission The permission to ask the user for.
     * @param text The message to show the user.
     * @return True if the permission was already granted, false if it had to be requested.
     */
    public boolean pedirPermiso(String permission, String text) {
        // Example: the first denied permission shows the toast and requests with code 1; a second
        // call for another permission uses code 2.
        if (ActivityCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            permisionCounter++;
            Toast.makeText(this, text, Toast.LENGTH_LONG).show();
            ActivityCompat.requestPermissions(this, new String[]{permission}, permisionCounter);
            return false;
        } else {
            return true;
        }
    }

    /**
     * Open the analysis guide.
     * @param view: This view is mandatory.
     */
    public void goGuiaAnalisis(View view) {
        Intent intent = new Intent(getApplicationContext(), GuiaAnalisis.class);
        startActivity(intent);
    }

    /**
     * Open the user type selection.
     * @param view: This view is mandatory.
     */
    public void goEleccionTipoUsuario(View view) {
        Intent intent = new Intent(getApplicationContext(), EleccionTipoUsuario.class);
        startActivity(intent);
    }

    /**
     * Inflate the Information activity.
     * @param view: This view is mandatory.
     */
    public void goInformacion(View view) {
        Intent intent = new Intent(getApplicationContext(), Information.class);
        startActivity(intent);
    }
    //Sync data in local db if a user is logged in
    public void executeRequestArray(final String queryString, final int retryCount) {
        // serverUrl is prefixed to a path such as "/get_pacientes_array/7" built in syncData.
        String url = ctx.serverUrl + queryString;
        JsonArrayRequest initRequest = new JsonArrayRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.d("executeRequestResult", response.toString());

                        JSONObject json;
                        try {
                            //dropPacientes
                            Log.d("borrar", "pacientes a borrar");
                            // The database file size is read only for logging.
                            long length = getDatabasePath(ctx.db.getDatabaseName()).length();
                            Log.d("size", ""+length);
                            // All rows are removed before the reply is inserted, so the table
                            // mirrors the latest reply; a failed delete is tried once more, and if
                            // that also fails the new rows are added to the old ones.
                            try {
                                String deleteSql = "delete from pacientes";
                                ctx.db.executeQuery(deleteSql);
                            } catch (Exception e) {
                                try {
                                    Log.d("request", "CAN'T DELETE FROM PACIENTES");
                                    String deleteSql = "delete from pacientes";
                                    ctx.db.executeQuery(deleteSql);
                                } catch (Exception e1) {
                                    Log.d("request2", "CAN'T YET DELETE FROM PACIENTES");
                                    e1.printStackTrace();
                                }
                            }

                            // The two endpoints return different shapes: vinculaciones rows
                            // already carry paciente_id, nombre and datos, while pacientes rows
                            // carry IDPaciente, Nombre and Apellido.
                            if (queryString.contains("vinculaciones")) {
                                Log.d("VINCULACIONES", "Agregar vinculaciones");
                                for (int i = 0; i < response.length(); i++) {
                                    json = response.getJSONObject(i);
                                    Map<String, String> values = new HashMap<>();
                                    values.put("paciente_id", json.getString("paciente_id"));
                                    // Single quotes become spaces before the map reaches
                                    // executeQueryWithMap, so "O'Neil" is stored as "O Neil".
                                    values.put("nombre", json.getString("nombre").replaceAll("'", " "));
                                    values.put("datos", json.getString("datos").replaceAll("'", " "));
                                    ctx.executeQueryWithMap(values, "pacientes");
                                }
                            } else {
                                for (int i = 0; i < response.length(); i++) {
                                    json = response.getJSONObject(i);

                                        Map<String, String> values = new HashMap<>();
                                        values.put("paciente_id", json.getString("IDPaciente"));
                                        // nombre joins first and last name with a space, and datos
                                        // keeps the whole row as JSON text.
                                        values.put("nombre", (json.getString("Nombre") + " " + json.getString("Apellido")).replaceAll("'", " "));
                                        values.put("datos", json.toString().replaceAll("'", " "));
                                        ctx.executeQueryWithMap(values, "pacientes");

                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "Error: " + error.getMessage());

                // retryCount starts at 0, so if MAX_RETRY_COUNT were 3 the query would be sent
                // with counts 0, 1, 2 and 3: four attempts at most.
                if (retryCount < ctx.MAX_RETRY_COUNT) {
                    // One-shot one-second delay: onTick does nothing and onFinish re-issues the
                    // same query with the count raised by one, unless the session was closed.
                    new CountDownTimer(1000, 1000) {

                        public void onTick(long millisUntilFinished) {

                        }

                        public void onFinish() {
                            // No retry is made once the session has been closed during the wait.
                            if (ctx.preferences.contains("paciente") || ctx.preferences.contains("medico")) {
                                executeRequestArray(queryString, retryCount+1);
                            }
                        }
                    }.start();
                } else {
                    Log.d("actualizacion", "No se pudo actualizar datos");
                }
            }
        })
        {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<>();
                String auth = "Basic "
                        + Base64.encodeToString(("user@analiza.example:YOUR_PASSWORD").getBytes(),
                        Base64.NO_WRAP);
                headers.put("Authorization", auth);
                return headers;
            }
        };

        // A backoff multiplier of 1 doubles the ctx.MY_SOCKET_TIMEOUT_MS timeout for the Volley
        // retry.
        initRequest.setRetryPolicy(new DefaultRetryPolicy(
                ctx.MY_SOCKET_TIMEOUT_MS,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, 1f
        ));

        // The tag lets cerrarSessiontask cancel every pending sync request with one call.
        initRequest.setTag(REQUEST_TAG);

        queue.add(initRequest);
    }

    void syncData() {
        Log.d(REQUEST_TAG, "Executing syncData on main thread :?");
        // A paciente entry with a "Nombre" key is keyed by IDPaciente, otherwise by punto_id. If
        // the required key is absent, getString throws, the error is logged and no request is
        // sent.
        if (ctx.preferences.contains("paciente")) {
            try {
                JSONObject paciente = new JSONObject(ctx.preferences.getString("paciente", ""));
                Log.d("pacientejson", paciente.toString());
                String IDUsuario;
                if (paciente.has("Nombre")) {
                    IDUsuario = paciente.getString("IDPaciente");
                } else {
                    IDUsuario = paciente.getString("punto_id");
                }
                String url = "/get_vinculaciones_array/" + IDUsuario;
                executeRequestArray(url, 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // If both keys are stored, two requests run; each empties pacientes before inserting, so
        // the reply that arrives last decides the table contents.
        if (ctx.preferences.contains("medico")) {
            try {
                JSONObject medico = new JSONObject(ctx.preferences.getString("medico", ""));
                String IDUsuario = medico.getString("IDMedico");
                String url = "/get_pacientes_array/" + IDUsuario;
                executeRequestArray(url, 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Ask the user to confirm and close the session.
     * @param view: This view is mandatory.
     */
    public void closeSession(View view) {
        new AlertDialog.Builder(this)
                .setTitle("Salir")
                .setMessage("¿Desea cerrar sesión?")
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Server call and cleanup run in cerrarSessiontask; Cancelar only
                        // dismisses the dialog.
                        new cerrarSessiontask().execute();
                    }

                })
                .setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    private void displayIntentContent(Bundle bundle) {
        Log.d("rnttr", "entra");
        if (bundle == null) {
            return;
        }
        String allbundle = "";
        //  keySet Method is used in iterating while getting the values of the Bundle.
        Set<String> keys = bundle.keySet();
        Iterator<String> it = keys.iterator();
        // Builds one "key : value" line per extra; String.valueOf turns a null value into the text
        // "null".
        while (it.hasNext()) {
            String key = it.next();
            allbundle += key + " : " + String.valueOf(bundle.get(key)) + "\n";
        }
        Log.d("notification", allbundle);

    }

    private void getCurrentVersion() {
        PackageManager packageManager = this.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // versionName is read before the latest version is fetched, because onPostExecute compares
        // against currentVersion.
        currentVersion = packageInfo.versionName;

        new GetLatestVersion().execute();
    }

    private void showUpdateDialog(){
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(this);
        builder.setTitle("¡Actualización disponible!");
        builder.setMessage("Se recomienda actualizar la aplicación para una mejor experiencia de usuario");
        builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                try {
                    // Opens the store app by market: URI; when no app can handle it,
                    // ActivityNotFoundException switches to the web page.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=py.com.mambo.analiza")));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=py.com.mambo.analiza&hl=es_PY")));
                }
                dialogInterface.dismiss();
            }
        });
        // With cancel disabled, Back and outside taps do not close the dialog; only Ok does.
        builder.setCancelable(false);
        dialog = builder.show();
    }

    private class GetLatestVersion extends AsyncTask<String, String, JSONObject> {
        private ProgressDialog progressDialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected JSONObject doInBackground(String... params) {
            try {
                Document document = Jsoup.connect("http://version-check.example/check_version.php?id=py.com.mambo.analiza").get();
                latestVersion = document.getElementsByTag("body").html();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return new JSONObject();
        }

        @Override
        protected void onPostExecute(JSONObject jsonObject) {
            Log.d("currentVersion: ", currentVersion);
            Log.d("latestVersion: ", latestVersion + "");
            // Any case-insensitive mismatch shows the dialog, for example "1.2" against "1.3",
            // whether the installed version is older or newer.
            if (latestVersion != null) {
                if (!currentVersion.equalsIgnoreCase(latestVersion)){
                    if(!isFinishing()){ //Avoid showing the dialog when the activity is no longer running
                        showUpdateDialog();
                    }
                }
            } else {
                super.onPostExecute(jsonObject);
            }
        }
    }

    private class cerrarSessiontask extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the UI thread before the network call, so the bar is visible while the
            // server is contacted.
            mainProgressBar.setVisibility(View.VISIBLE);
        }

        @Override
        protected String doInBackground(String... params) {
            String result = "";

            try {
                if (ctx.preferences.contains("medico")) {
                    JSONObject medico = new JSONObject(ctx.preferences.getString("medico", ""));
                    result = ctx.getData("cerrar_session/MEDICO/" + medico.getString("IDMedico"), null);
                }

                if (ctx.preferences.contains("paciente")) {
                    JSONObject paciente = new JSONObject(ctx.preferences.getString("paciente", ""));
                    result = ctx.getData("cerrar_session/PACIENTE/" + paciente.getString("IDPaciente"), null);
                }


            } catch (JSONException e) {
                e.printStackTrace();
            }

            return result;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            Log.d("progressUpdate", "" + values[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            Log.d("result", "result: " + result);

            // Local state is cleared whatever the server answered. commit writes synchronously, so
            // the session is gone before the tables are emptied and before onResume checks it
            // again. Pending sync requests are cancelled so that no late reply refills the table.
            SharedPreferences.Editor editor = ctx.preferences.edit();
            editor.remove("medico");
            editor.remove("paciente");
            editor.commit();
            queue.cancelAll(REQUEST_TAG);

            try {
                String deleteSql = "delete from pacientes";
                ctx.db.executeQuery(deleteSql);

                deleteSql = "DELETE FROM ordenes";
                ctx.db.executeQuery(deleteSql);

                deleteSql = "DELETE FROM resultados";
                ctx.db.executeQuery(deleteSql);
            } catch (Exception e) {
                try {
                    ctx.db.copyDataBase();
                    String deleteSql = "delete from pacientes";
                    ctx.db.executeQuery(deleteSql);

                    deleteSql = "DELETE FROM ordenes";
                    ctx.db.executeQuery(deleteSql);

                    deleteSql = "DELETE FROM resultados";
                    ctx.db.executeQuery(deleteSql);
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }

            try {
                String deleteSql = "DELETE FROM pacientes";
                ctx.db.executeQuery(deleteSql);

                deleteSql = "DELETE FROM ordenes";
                ctx.db.executeQuery(deleteSql);

                deleteSql = "DELETE FROM resultados";
                ctx.db.executeQuery(deleteSql);
            } catch (Exception e) {
                try {
                    ctx.db.copyDataBase();
                    String deleteSql = "DELETE FROM pacientes";
                    ctx.db.executeQuery(deleteSql);

                    deleteSql = "DELETE FROM ordenes";
                    ctx.db.executeQuery(deleteSql);

                    deleteSql = "DELETE FROM resultados";
                    ctx.db.executeQuery(deleteSql);
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }

            // Matches the state onResume sets when no session key is stored.
            exitImageButton.setEnabled(false);
            exitImageButton.setAlpha(0.7f);

            mainProgressBar.setVisibility(View.GONE);

            Toast.makeText(MainActivity.this, "Sesion cerrada", Toast.LENGTH_LONG).show();
        }
    }
}
