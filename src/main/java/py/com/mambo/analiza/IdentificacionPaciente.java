/*
 * Identifies a patient from the typed code, asks the user to confirm the name, then either saves
 * the patient as the first on the device or links them to the patient already saved.
 * processIdentification sends /identify_paciente/<code>. executeRequest handles every reply in one
 * listener and checks whether the path contains "identify" to tell that first lookup apart from
 * the /vincular_paciente/ or /get_paciente/ call made after the user confirms. Whether the
 * "paciente" preference exists picks the branch at each step. A spinner and a disabled button mark
 * a request in flight, and failed requests are sent again after one second until
 * ctx.MAX_RETRY_COUNT is reached.
 */
package py.com.mambo.analiza;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class IdentificacionPaciente extends AppCompatActivity {
    /**
     * Taken from CtxSingleton in onCreate; it supplies the server URL, preferences, retry limits,
     * dialogs, the local database queries and the token upload used below.
     */
    Ctx ctx;
    String TAG = "iden pac";
    ProgressBar mainProgressBar;
    ImageButton ingresarButton;
    EditText codigoEditText;
    RequestQueue queue;
    /**
     * Request code handed to the Play Services error dialog in checkPlayServices.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Body for the token upload: sendRegistrationToServer fills it on the UI thread and tokenTask
     * reads it in doInBackground, so both keys must be set before the task starts.
     */
    JSONObject jsonObject = new JSONObject();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_identificacion_paciente);
        ctx = CtxSingleton.getInstance().ctx;

        mainProgressBar = (ProgressBar) findViewById(R.id.mainProgressBar);
        ingresarButton = (ImageButton) findViewById(R.id.ingresarButton);
        codigoEditText = (EditText) findViewById(R.id.codigoEditText);
        // Upper-cases text as it is typed, so "ab12" is sent as "AB12" in the request path.
        codigoEditText.setFilters(new InputFilter[] {new InputFilter.AllCaps()});
        // One queue per screen; onDestroy stops it.
        queue = Volley.newRequestQueue(IdentificacionPaciente.this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue's dispatcher threads once the screen is gone.
        queue.stop();
    }

    public void goBack(View v) {
        Intent data = new Intent();
        // The caller receives RESULT_CANCELED, which sets this exit apart from the
        // RESULT_FIRST_USER set after a successful identification.
        setResult(RESULT_CANCELED, data);
        finish();
    }

    public void goHome(View v) {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // CLEAR_TASK with NEW_TASK leaves MainActivity as the only activity in a fresh task, so
        // Back from it does not return here.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Click handler for the enter button: it checks that a code was typed and starts the identify
     * lookup.
     */
    public void processIdentification (View v) {
        String codigo = codigoEditText.getText().toString();

        // An empty field sends nothing; the user gets a dialog, and the button and spinner stay as
        // they were.
        if (codigo.length() == 0) {
            AlertDialog dialog = new AlertDialog.Builder(IdentificacionPaciente.this).create();
            dialog.setTitle("Validación");
            dialog.setMessage("Favor ingresar el código");
            dialog.setButton(AlertDialog.BUTTON_NEUTRAL,"Aceptar", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        } else {
            mainProgressBar.setVisibility(View.VISIBLE);
            // Disabled until a reply arrives, so a second tap cannot send a duplicate request.
            // Every end path below turns it back on.
            ingresarButton.setEnabled(false);
            executeRequest("/identify_paciente/" + codigo, 0);
        }

    }

    /**
     * Sends an authenticated GET to ctx.serverUrl plus queryString. retryCount counts the manual
     * re-sends made so far: for example, if MAX_RETRY_COUNT were 3, a server that never answers
     * gets calls with 0, 1, 2 and 3 before the error dialog appears. Calls made after the user
     * confirms reuse this method, so its listener serves all three endpoints.
     */
    public void executeRequest (final String queryString, final int retryCount) {
        String url = ctx.serverUrl + queryString;

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                Request.Method.GET,
                url,
                null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        String nombrePaciente;

                        Log.d("executeRequestResult", response.toString());

                        try {
                            // The server reports a rejected code as an "error" key inside a normal
                            // reply. Its text is shown and the form is reset for another try.
                            if (response.has("error")) {
                                ctx.displayDialog("Validación", response.getString("error"), IdentificacionPaciente.this);
                                mainProgressBar.setVisibility(View.INVISIBLE);
                                ingresarButton.setEnabled(true);
                            } else {
                                // Two reply shapes are accepted:
                                // {"Nombre":"Ana","Apellido":"Ruiz"} gives "Ana Ruiz", and
                                // otherwise the single "nombre" key is used. A reply with neither
                                // key throws and ends in the catch below.
                                if (response.has("Nombre")) {
                                    nombrePaciente = response.getString("Nombre") + " " + response.getString("Apellido");
                                } else {
                                    nombrePaciente = response.getString("nombre");
                                }

                                // Only the first lookup path contains "identify"; the linking and
                                // fetching paths do not, so their replies fall to the else branch.
                                if (queryString.contains("identify")) {
                                    String confirmationMessage = "Es usted ";

                                    // With a patient already saved, the prompt asks whether to add
                                    // this one ("Agregar a ...?") rather than whether the user is
                                    // this person.
                                    if (ctx.preferences.contains("paciente")) {
                                        confirmationMessage = "Agregar a ";
                                    }

                                    new AlertDialog.Builder(IdentificacionPaciente.this)
                                            .setTitle("Confirmación")
                                            .setMessage(confirmationMessage + nombrePaciente + "?")
                                            .setIcon(android.R.drawable.ic_dialog_alert)
                                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    // The code is read from the field again because this
                                                    // listener has no access to the one in
                                                    // processIdentification.
                                                    String codigo = codigoEditText.getText().toString();
                                                    mainProgressBar.setVisibility(View.VISIBLE);
                                                    ingresarButton.setEnabled(false);

                                                    // A saved patient means this code is linked to it;
                                                    // otherwise the patient record is fetched for this
                                                    // device.
                                                    if (ctx.preferences.contains("paciente")) {
                                                        String idPaciente;

                                                        try {
                                                            JSONObject jsonObject = new JSONObject(ctx.preferences.getString("paciente", ""));

                                                            // The saved record may carry its id as "IDPaciente"
                                                            // or as "punto_id"; the first one present is used,
                                                            // e.g. /vincular_paciente/AB12/57.
                                                            if (jsonObject.has("IDPaciente")) {
                                                                idPaciente = jsonObject.getString("IDPaciente");
                                                            } else {
                                                                idPaciente = jsonObject.getString("punto_id");
                                                            }

                                                            executeRequest("/vincular_paciente/" + codigo + "/" + idPaciente, 0);
                                                        } catch (JSONException e) {
                                                            e.printStackTrace();
                                                        }

                                                    } else {
                                                        // The uuid kept in preferences and the fixed
                                                        // platform word "android" go into the path together
                                                        // with the code.
                                                        String uuid = ctx.preferences.getString("uuid", "");
                                                        executeRequest("/get_paciente/" + codigo + "/android/" + uuid, 0);
                                                    }


                                                }})
                                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    // Declining resets the form so another code can be
                                                    // entered.
                                                    mainProgressBar.setVisibility(View.INVISIBLE);
                                                    ingresarButton.setEnabled(true);
                                                    dialog.dismiss();
                                                }
                                            }).show();


                                } else {
                                    // Reply to /vincular_paciente/: the linked patient is added to
                                    // the local pacientes table rather than to preferences.
                                    if (ctx.preferences.contains("paciente")) {
                                        //si existe un paciente anterior
                                        String query;
                                        String idPaciente;
                                        Map<String, String> map = new HashMap<String, String>();
                                        String nombrePacienteNuevo;
                                        String dataPaciente;

                                        // Apostrophes are turned into spaces in both the name and
                                        // the stored JSON, so "O'Neil" is saved as "O Neil".
                                        nombrePacienteNuevo = nombrePaciente.replaceAll("'", " ");
                                        dataPaciente = response.toString().replaceAll("'", " ");
                                        idPaciente = response.getString("IDPaciente");
                                        // Doubling each quote keeps the id inside the SQL string
                                        // literal, so an id of 5'1 is queried as '5''1'.
                                        query = "select count(1) as cant from pacientes where paciente_id='" + idPaciente.replace("'", "''") + "' ";
                                        Log.d("queryselectpaciente", query);
                                        // The row is inserted only when the count is 0, so linking
                                        // the same patient twice adds no second row.
                                        if (  Integer.parseInt(ctx.queryMap(query).get("cant")) == 0 ) {
                                            Log.d("queryselectpaciente", "Es igual a 0");

                                            map.put("paciente_id", idPaciente);
                                            map.put("nombre", nombrePacienteNuevo);
                                            map.put("datos", dataPaciente);
                                            ctx.executeQueryWithMap(map, "pacientes");
                                        }


                                    } else {
                                        // The first patient's whole reply becomes the "paciente"
                                        // preference. commit writes it synchronously, before
                                        // GrupoFamiliar is started.
                                        SharedPreferences.Editor editor = ctx.preferences.edit();
                                        editor.putString("paciente", response.toString());
                                        editor.commit();

                                        Log.d("paCiente", "agregando");
                                        // Notifications are set up only when the first patient is
                                        // saved. Without Play Services the user sees a toast, and
                                        // checkPlayServices may already have shown its fix-up
                                        // dialog.
                                        if (checkPlayServices()) {
                                            subscribe();
                                            sendRegistrationToServer();
                                        } else {
                                            Toast.makeText(IdentificacionPaciente.this, "Notificaciones no activadas", Toast.LENGTH_LONG).show();
                                        }
                                    }

                                    // The form is reset before leaving, on both the linking path
                                    // and the first-patient path.
                                    mainProgressBar.setVisibility(View.INVISIBLE);
                                    ingresarButton.setEnabled(true);

                                    Intent intent = new Intent(getApplicationContext(), GrupoFamiliar.class);
                                    startActivity(intent);

                                    // RESULT_FIRST_USER tells the caller that identification
                                    // finished, as opposed to goBack's RESULT_CANCELED.
                                    setResult(RESULT_FIRST_USER);
                                    finish();

                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // A reply without an expected key leaves the code ready to be sent again.
                            mainProgressBar.setVisibility(View.INVISIBLE);
                            ingresarButton.setEnabled(true);
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(TAG, "Error: " + error.getMessage());

                        // Each failure waits one second and sends the same path again with
                        // retryCount + 1. Once the count reaches the limit, the user is asked to
                        // check the connection and the form is re-enabled.
                        if (retryCount < ctx.MAX_RETRY_COUNT) {
                            new CountDownTimer(1000, 1000) {

                                public void onTick(long millisUntilFinished) {
                                    // not used
                                }

                                public void onFinish() {
                                    executeRequest(queryString, retryCount + 1);
                                }
                            }.start();
                        } else {
                            ctx.displayDialog("Error", "Verificar conexion a Internet", IdentificacionPaciente.this);
                            mainProgressBar.setVisibility(View.INVISIBLE);
                            ingresarButton.setEnabled(true);
                        }
                    }

                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                // Basic authorization with fixed credentials; NO_WRAP keeps the Base64 text on one
                // line, as a header value requires.
                headers.put("Authorization", "Basic " + Base64.encodeToString("api.usuario@example.com:PASSWORD_PLACEHOLDER".getBytes(), Base64.NO_WRAP));
                return headers;
            }
        };

        // Uses the socket timeout from ctx and allows one Volley-level retry per call, on top of
        // the one-second manual re-sends.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(ctx.MY_SOCKET_TIMEOUT_MS, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        queue.add(jsonObjectRequest);
    }

    /**
     * Returns true only when Play Services reports SUCCESS. For errors the user can resolve,
     * Google's fix-up dialog is shown first, and false is still returned.
     */
    private boolean checkPlayServices() {
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                apiAvailability.getErrorDialog(this, resultCode, PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();
            }

            return false;
        }

        return true;
    }

    /**
     * Reads the current Firebase token and logs it through the msg_token_fmt string resource.
     */
    private void logToken() {
        String token = FirebaseInstanceId.getInstance().getToken();
        String msg = getString(R.string.msg_token_fmt, token);
        Log.d(TAG, msg);
    }

    /**
     * Subscribes this install to the "news" topic and confirms it with a log line and a short
     * toast.
     */
    private void subscribe() {
        FirebaseMessaging.getInstance().subscribeToTopic("news");

        String msg = getString(R.string.msg_subscribed);
        Log.d(TAG, msg);
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Fills the jsonObject field with the Firebase token and the stored uuid, then uploads it off
     * the UI thread. A JSONException stops the upload before the task starts.
     */
    private void sendRegistrationToServer() {
        String token = FirebaseInstanceId.getInstance().getToken();

        try {
            jsonObject.put("token", token);

            String uuid = ctx.preferences.getString("uuid", "");

            jsonObject.put("uuid", uuid);
            Log.d("token json", jsonObject.toString());
            // Started only after both keys are put, because the task reads the shared field.
            new tokenTask().execute();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uploads the shared jsonObject through ctx.getData under the name "upload_token" and logs
     * whatever comes back.
     */
    private class tokenTask extends AsyncTask<String, Integer, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            String response;

            response = ctx.getData("upload_token", jsonObject);

            // A null reply is replaced with text so the log call in onPostExecute always gets a
            // message.
            if ( response == null ) {
                response = "respuesta null";
            }

            return response;
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);

            Log.d("progressUpdate", "" + values[0]);
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);

            // The upload reply, or "respuesta null", is only logged; nothing on screen changes.
            Log.d("result", s);
        }
    }
}
