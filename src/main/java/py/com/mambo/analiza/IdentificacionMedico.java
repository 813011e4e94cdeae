/*
 * Identifies a doctor by code and loads their patients into the local pacientes table.
 * processIdentification sends GET /identify_medico/{code}; executeRequest's listener picks its
 * next step from the request path: an identify reply asks the user to confirm the returned name,
 * and a yes sends /get_medico/{code}/android/{uuid}. That reply is stored under the "medico"
 * preference and triggers executeRequestArray for /get_pacientes/{code}, whose rows replace the
 * pacientes table before DoctorPacientes opens. While a request is in flight the progress bar is
 * visible and the button is disabled; every error or refusal path restores both.
 */
package py.com.mambo.analiza;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IdentificacionMedico extends Activity {

    Ctx ctx;
    EditText registroEditText;
    EditText codigoEditText;
    ImageButton ingresarButton;
    ProgressBar mainProgressBar;
    String TAG="iden med";
    /**
     * One Volley queue per activity, created in onCreate and stopped in onDestroy.
     */
    RequestQueue queue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_identificacion_medico);
        ctx = CtxSingleton.getInstance().ctx;
        mainProgressBar = (ProgressBar) findViewById(R.id.mainProgressBar);
        codigoEditText = (EditText) findViewById(R.id.codigoEditText);
        ingresarButton = (ImageButton) findViewById(R.id.ingresarButton);

        // Upper-cases what is typed, so the code in the request path is always in capitals.
        codigoEditText.setFilters(new InputFilter[] {new InputFilter.AllCaps() });
        queue = Volley.newRequestQueue(this);  // this = context
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue from dispatching requests that are still waiting once the activity is
        // gone.
        queue.stop();
    }

    public void goBack(View v){
        this.finish();
    }

    public void goHome(View view){
        Intent k = new Intent(getApplicationContext(), MainActivity.class);
        k.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(k);
        finish();
    }

    public void processIdentification(View view){
        String codigo=codigoEditText.getText().toString();
        // An empty code shows a dialog and sends no request, leaving the button enabled.
        if(codigo.length() == 0){
            AlertDialog ad = new AlertDialog.Builder(this).create();
            ad.setTitle("Validación");
            ad.setMessage("Favor ingresar el código");
            ad.setButton(AlertDialog.BUTTON_NEUTRAL, "Aceptar", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            ad.show();
            return;
        }
        mainProgressBar.setVisibility(View.VISIBLE);
        ingresarButton.setEnabled(false);
        executeRequest("/identify_medico/"+codigo, 0);
    }
    /**
     * Sends a GET to serverUrl + queryString; retryCount counts the manual retries already made
     * for this same path, starting at 0.
     */
    public void executeRequest(final String queryString, final int retryCount){
        String url = ctx.serverUrl + queryString;

        // prepare the Request
        JsonObjectRequest getRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>()
                {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.d("executeRequestResult" , response.toString());

                        try {
                            // A reply with an "error" key is shown to the user as is and ends the
                            // chain, re-enabling the button.
                            if(response.has("error")){
                                ctx.displayDialog("Validación",
                                        response.getString("error"),
                                        IdentificacionMedico.this);
                                mainProgressBar.setVisibility(View.INVISIBLE);
                                ingresarButton.setEnabled(true);
                                return;
                            }
                            // A reply missing Nombre or Apellido throws JSONException, which the
                            // catch below turns into a reset of the UI.
                            String nombre = response.get("Nombre")+ " " +response.get("Apellido");
                            // The code is read again from the field at reply time, so later
                            // requests use whatever text the field holds now.
                            final String codigo = codigoEditText.getText().toString();

                            // The step is chosen from the path: "/identify_medico/..." takes this
                            // branch and "/get_medico/..." the next one; no path used here
                            // contains both.
                            if(queryString.contains("identify")){

                                new AlertDialog.Builder(IdentificacionMedico.this)
                                        .setTitle("Confirmación")
                                        .setMessage("Es usted "+ nombre +"?")
                                        .setIcon(android.R.drawable.ic_dialog_alert)
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                mainProgressBar.setVisibility(View.VISIBLE);
                                                ingresarButton.setEnabled(false);
                                                // The device uuid comes from preferences, defaulting
                                                // to an empty string when none is stored.
                                                String uuid = ctx.preferences.getString("uuid", "");
                                                executeRequest("/get_medico/"+codigo+"/android/"+uuid, 0);
                                            }
                                        })
                                        .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int whichButton) {
                                                mainProgressBar.setVisibility(View.INVISIBLE);
                                                ingresarButton.setEnabled(true);
                                                dialog.dismiss();
                                            }
                                        })
                                        .show();
                            }
                            if(queryString.contains("get_medico")){
                                SharedPreferences.Editor editor = ctx.preferences.edit();
                                // The whole doctor reply is kept as JSON text under "medico"
                                // before the patient list is fetched.
                                editor.putString("medico", response.toString());
                                editor.commit();
                                executeRequestArray("/get_pacientes/"+codigo, 0);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            mainProgressBar.setVisibility(View.INVISIBLE);
                            ingresarButton.setEnabled(true);
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.d(TAG, "Error: " + error.getMessage());
                        // On failure the same path is sent again after a one-second
                        // CountDownTimer, with retryCount + 1. With retryCount starting at 0, the
                        // request is made MAX_RETRY_COUNT + 1 times in all before the error dialog
                        // appears.
                        if (retryCount < ctx.MAX_RETRY_COUNT){
                            new CountDownTimer(1000, 1000){
                                public void onTick(long millisUntilFinished){
                                }
                                public void onFinish(){
                                    executeRequest(queryString, retryCount+1);
                                }
                            }.start();
                        }else{
                            ctx.displayDialog("Error",
                                    "Verificar conexion a Internet",
                                    IdentificacionMedico.this);
                            mainProgressBar.setVisibility(View.INVISIBLE);
                            ingresarButton.setEnabled(true);
                        }
                    }
                }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                String credentials = "api.user@service.example:API_PASSWORD";
                String auth = "Basic " + Base64.encodeToString(credentials.getBytes(),
                        Base64.NO_WRAP);
                headers.put("Authorization", auth);
                return headers;
            }
        };
        // Volley also retries once on its own: with a backoff multiplier of 1 the second attempt's
        // timeout doubles, e.g. 5000 ms becomes 10000 ms, before the listener above sees the
        // error.
        getRequest.setRetryPolicy(new DefaultRetryPolicy(ctx.MY_SOCKET_TIMEOUT_MS, 1, 1f));
        queue.add(getRequest);
    }

    /**
     * Same retry and header scheme as executeRequest, but expects a JSON array of patients.
     */
    public void executeRequestArray(final String queryString, final int retryCount){
        String url = ctx.serverUrl + queryString;

        // prepare the Request
        JsonArrayRequest getRequest = new JsonArrayRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONArray>()
                {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.d("executeRequestResult" , response.toString());

                        try {
                            // The server signals an error as an array whose first object has
                            // "error". An empty array passes this check, so the table is cleared
                            // and DoctorPacientes opens with no patients.
                            if(response.length() > 0 && response.getJSONObject(0).has("error")){
                                ctx.displayDialog("Validación",
                                        response.getJSONObject(0).getString("error"),
                                        IdentificacionMedico.this);
                                mainProgressBar.setVisibility(View.INVISIBLE);
                                ingresarButton.setEnabled(true);
                                return;
                            }

                            // Size in bytes of the database file; when it is non-empty the
                            // contents of sqlite_sequence are logged.
                            long dbSize =getDatabasePath(ctx.db.getDatabaseName()).length();
                            Log.d("size", ""+dbSize);

                            if(dbSize>0){
                                Log.d("tables Interno", ""+ctx.queryList("select * from sqlite_sequence").toString());
                            }
                            try{
                                // Old patients are removed before the new ones are inserted; a
                                // failed delete is tried once more, and if that also fails the
                                // inserts still go ahead.
                                ctx.db.executeQuery("delete from pacientes");
                            }catch (Exception e){
                                try{
                                    Log.d("request", "CAN'T DELETE FROM PACIENTES");
                                    ctx.db.executeQuery("delete from pacientes");
                                }catch(Exception ex){
                                    Log.d("request2", "CAN'T YET DELETE FROM PACIENTES");
                                    ex.printStackTrace();
                                }
                            }

                            // A JSONException part way through leaves the rows already inserted in
                            // the table and skips opening DoctorPacientes.
                            for(int i=0; i< response.length(); i++){
                                JSONObject json = response.getJSONObject(i);
                                Map<String, String> mapPaciente = new HashMap<>();
                                mapPaciente.put("paciente_id",json.getString("IDPaciente"));
                                // Apostrophes in the name and JSON text are replaced by spaces
                                // before storing, e.g. "O'Neil" is stored as "O Neil".
                                mapPaciente.put("nombre",(json.getString("Nombre") + " " + json.getString("Apellido")).replaceAll("'", " "));
                                mapPaciente.put("datos",json.toString().replaceAll("'", " "));
                                ctx.executeQueryWithMap(mapPaciente,"pacientes");
                            }

                            // The progress bar stays visible and the button disabled while the
                            // activity hands over to DoctorPacientes and finishes.
                            mainProgressBar.setVisibility(View.VISIBLE);
                            ingresarButton.setEnabled(false);
                            Intent k = new Intent(getApplicationContext(), DoctorPacientes.class);
                            startActivity(k);
                            finish();
                        } catch (JSONException e) {
                            e.printStackTrace();
                            mainProgressBar.setVisibility(View.INVISIBLE);
                            ingresarButton.setEnabled(true);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d(TAG, "Error: " + error.getMessage());
                if (retryCount < ctx.MAX_RETRY_COUNT){
                    new CountDownTimer(1000, 1000){
                        public void onTick(long millisUntilFinished){
                        }
                        public void onFinish(){
                            executeRequestArray(queryString, retryCount+1);
                        }
                    }.start();
                }else{
                    ctx.displayDialog("Error",
                            "Verificar conexion a Internet",
                            IdentificacionMedico.this);
                    mainProgressBar.setVisibility(View.INVISIBLE);
                    ingresarButton.setEnabled(true);
                }
            }
        }){
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();
                String credentials = "api.user@service.example:API_PASSWORD";
                String auth = "Basic " + Base64.encodeToString(credentials.getBytes(),
                        Base64.NO_WRAP);
                headers.put("Authorization", auth);
                return headers;
            }
        };
        getRequest.setRetryPolicy(new DefaultRetryPolicy(ctx.MY_SOCKET_TIMEOUT_MS, 1, 1f));
        queue.add(getRequest);
    }
}
