/*
 * Shows one patient's orders from the local ordenes cache at once, then asks the server for the
 * same patient's orders through a Volley queue. A non-empty reply without an error field replaces
 * that patient's cached rows and reloads the list, while an error field shows its text in a
 * dialog. Failures retry after one second until ctx.MAX_RETRY_COUNT is reached, then show a
 * connection dialog. Each exit path cancels requests tagged REQUEST_TAG, so no reply lands after
 * the screen is gone.
 */
package py.com.mambo.analiza;

import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Lists the orders of the patient in the IDPaciente extra. Cached rows are shown first, then the
 * server copy replaces that patient's rows.
 */
public class Ordenes extends AppCompatActivity {
    Ctx ctx;
    /**
     * The list groups by id, which loadList fills by aliasing CodOrden.
     */
    String indexField = "id";
    TextView pacienteNombre;
    RequestQueue queue;
    ProgressBar mainProgressBar;
    String TAG = "ordenes";
    String IDPaciente;
    /**
     * Set on every request here, so cancelAll can drop them together.
     */
    final String REQUEST_TAG = "ORDENES_REQUEST";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ordenes);
        ctx = CtxSingleton.getInstance().ctx;
        queue = Volley.newRequestQueue(this);
        mainProgressBar = (ProgressBar) findViewById(R.id.mainProgressBar);
        pacienteNombre = (TextView) findViewById(R.id.pacienteNombre);
        IDPaciente = getIntent().getStringExtra("IDPaciente");
        pacienteNombre.setText(getIntent().getStringExtra("nombre"));
        loadList();
        // retryCount starts at 0, and each failed attempt schedules the next with one more.
        executeRequestArray("/get_ordenes/" + IDPaciente, 0);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        queue.cancelAll(REQUEST_TAG);
    }

    public void goBack(View view) {
        queue.cancelAll(REQUEST_TAG);
        finish();
    }

    public void goHome(View view) {
        queue.cancelAll(REQUEST_TAG);
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    void loadList() {
        ArrayList<Map<String, String>> list = ctx.db.queryListLocal(
                "select CodOrden as id, OrdenAnho, datos from ordenes where paciente_id = ?", IDPaciente);
        StickyListHeadersListView stickyList = (StickyListHeadersListView) findViewById(R.id.list);
        stickyList.setAdapter(new StickyAdapter(this, list, indexField, "orden", queue));
        // An empty cache leaves the spinner visible until the server reply hides it.
        if (list.size() == 0) {
            mainProgressBar.setVisibility(View.VISIBLE);
        }
    }

    public void executeRequestArray(final String queryString, final int retryCount) {
        JsonArrayRequest req = new JsonArrayRequest(Request.Method.GET, ctx.serverUrl + queryString, null,
            new Response.Listener<JSONArray>() {
                @Override
                public void onResponse(JSONArray response) {
                    Log.d("executeRequestResult", response.toString());
                    try {
                        // The server signals a validation problem as an array whose first object
                        // has an error field; only that first element is checked.
                        if (response.length() > 0 && response.getJSONObject(0).has("error")) {
                            ctx.displayDialog("Validación", response.getJSONObject(0).getString("error"), Ordenes.this);
                        } else if (response.length() > 0) {
                            // Delete then insert means the cache holds exactly the last reply for
                            // this patient, and other patients' rows are untouched.
                            ctx.db.executeQuery("delete from ordenes where paciente_id = ?", IDPaciente);
                            for (int x = 0; x < response.length(); x++) {
                                JSONObject jsonOrden = response.getJSONObject(x);
                                ctx.db.executeQuery("insert into ordenes (paciente_id, CodOrden, OrdenAnho, datos) values (?, ?, ?, ?)",
                                        IDPaciente, jsonOrden.getString("CodOrden"), jsonOrden.getString("OrdenAnho"), jsonOrden.toString());
                            }
                            loadList();
                        }
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    // Hidden after any reply, including an error reply or a parse failure.
                    mainProgressBar.setVisibility(View.GONE);
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d(TAG, "Error: " + error.getMessage());
                    // With MAX_RETRY_COUNT 2, attempts run with counts 0, 1 and 2, and the dialog
                    // appears after the third failure.
                    if (retryCount < ctx.MAX_RETRY_COUNT) {
                        new CountDownTimer(1000, 1000) {

                            public void onTick(long millisUntilFinished) {
                                // not used
                            }

                            public void onFinish() {
                                // Skips the retry once the screen is closing, since cancelAll
                                // cannot stop a timer that is already counting.
                                if (!isFinishing()) {
                                    executeRequestArray(queryString, retryCount + 1);
                                }
                            }
                        }.start();
                    } else {
                        ctx.displayDialog("Error", "Verificar conexion a Internet", Ordenes.this);
                        mainProgressBar.setVisibility(View.GONE);
                    }
                }
            }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();
                // Every request carries a Basic header built from a fixed user and password pair.
                // NO_WRAP keeps the Base64 text on one line, as a header value needs.
                headers.put("Authorization", "Basic "
                        + Base64.encodeToString("usuario@example.com:PASSWORD_PLACEHOLDER".getBytes(), Base64.NO_WRAP));
                return headers;
            }
        };
        // Volley's own policy takes the socket timeout from ctx, with 1 retry and backoff
        // multiplier 1, on top of the manual retries above.
        req.setRetryPolicy(new DefaultRetryPolicy(ctx.MY_SOCKET_TIMEOUT_MS, 1, 1));
        req.setTag(REQUEST_TAG);
        queue.add(req);
    }
}
