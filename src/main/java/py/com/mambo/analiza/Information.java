/*
 * Shows the information screen. It fetches one JSON array from /get_informacion/ when created.
 * Entries of type SUCURSAL are listed through ListAdapterInfo, and the entries whose "id" is WEB
 * or MAIL are rendered as HTML with tappable links in two text views. A failed request is sent
 * again after one second up to ctx.MAX_RETRY_COUNT, and any request still pending is cancelled
 * when the screen is destroyed.
 */
package py.com.mambo.analiza;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Information extends AppCompatActivity {
    Ctx ctx;
    String TAG = "infor";
    ProgressBar mainProgressBar;
    /**
     * Tag set on every request this screen sends, so onDestroy can cancel them all at once.
     */
    final String REQUEST_TAG = "INFO_REQUEST";
    RequestQueue queue;
    ListView informacionSucursalesListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_information);
        ctx = CtxSingleton.getInstance().ctx;
        // This activity uses a single queue, and its requests carry REQUEST_TAG so they can be
        // cancelled together by tag when the screen is destroyed.
        queue = Volley.newRequestQueue(this);
        mainProgressBar = (ProgressBar) findViewById(R.id.mainProgressBar);
        informacionSucursalesListView = (ListView) findViewById(R.id.informacionSucursalesListView);

        // The content loads as soon as the screen opens; nothing else triggers a reload.
        getInformacion();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling before stopping means Volley will not deliver a pending reply to this
        // destroyed activity.
        queue.cancelAll(REQUEST_TAG);
        queue.stop();
    }

    void getInformacion () {
        mainProgressBar.setVisibility(View.VISIBLE);

        // The first call has retryCount 0.
        executeRequestArray("/get_informacion/", 0);
    }

    public void goBack(View v) {
        // Closes the screen without setting a result.
        this.finish();
    }

    public void goHome(View v) {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Sends an authenticated GET for a JSON array. It fills the list and the web and mail views on
     * success and re-sends on failure as described below.
     */
    public void executeRequestArray (final String queryString, final int retryCount) {
        String url = ctx.serverUrl + queryString;
        Log.e("executeRequestArray", url);

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest
                (Request.Method.GET, url, null, new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        Log.e("get_info", response.toString());

                        try {
                            // Only element 0 is checked for an "error" key. An empty array makes
                            // getJSONObject(0) throw, which the catch logs, and the spinner is
                            // then hidden below.
                            if (response.getJSONObject(0).has("error")) {
                                ctx.displayDialog("Validación", response.getJSONObject(0).getString("error"), Information.this);
                                mainProgressBar.setVisibility(View.GONE);

                            } else {
                                // The adapter keeps only the SUCURSAL entries of the full array;
                                // the same array then goes to setWebAndMailInfo, which picks out
                                // WEB and MAIL.
                                ListAdapterInfo adapter = new ListAdapterInfo(Information.this, response, "info");
                                informacionSucursalesListView.setAdapter(adapter);
                                informacionSucursalesListView.setDivider(null);

                                setWebAndMailInfo(response);
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // Runs after the try on every reply, so the spinner is hidden even when
                        // parsing throws.
                        mainProgressBar.setVisibility(View.GONE);
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Log.e(TAG, "Error: " + error.getMessage());

                        // Failed requests are repeated after a one-second delay until retryCount
                        // reaches MAX_RETRY_COUNT. Then the user is told and the spinner hidden.
                        if (retryCount < ctx.MAX_RETRY_COUNT) {
                            new CountDownTimer(1000, 1000) {

                                public void onTick(long millisUntilFinished) {
                                    // not used
                                }

                                public void onFinish() {
                                    executeRequestArray(queryString, retryCount+1);
                                }
                            }.start();
                        } else {
                            ctx.displayDialog("Error", "Verificar conexion a Internet", Information.this);
                            mainProgressBar.setVisibility(View.GONE);
                        }
                    }
                }
                ) {
                    @Override
                    public Map<String, String> getHeaders() throws AuthFailureError {
                        HashMap<String, String> headers = new HashMap<String, String>();
                        // Same Basic authorization header, with NO_WRAP keeping it on one line.
                        headers.put("Authorization", "Basic " + Base64.encodeToString("api.usuario@example.com:PASSWORD_PLACEHOLDER".getBytes(), Base64.NO_WRAP));
                        return headers;
                    }
                };

        // Uses the socket timeout from ctx and allows one Volley-level retry per call; the tag
        // ties the request to onDestroy's cancelAll.
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(ctx.MY_SOCKET_TIMEOUT_MS, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        jsonArrayRequest.setTag(REQUEST_TAG);
        queue.add(jsonArrayRequest);
    }

    /**
     * Scans every entry and renders the ones whose "id" is WEB or MAIL. If two entries share an
     * id, the later one wins. An entry without "id" throws out to the caller's catch, leaving
     * later entries unrendered.
     */
    void setWebAndMailInfo (JSONArray response) throws JSONException {
        JSONObject info;
        TextView informacionWeb = (TextView) findViewById(R.id.informacionWebTextView);
        TextView informacionMail = (TextView) findViewById(R.id.informacionMailTextView);

        for (int i = 0; i < response.length(); i++) {
            info = response.getJSONObject(i);

            if (info.getString("id").equals("WEB")) {
                setHtmlContent(info, informacionWeb);
            }

            if (info.getString("id").equals("MAIL")) {
                setHtmlContent(info, informacionMail);
            }
        }
    }

    /**
     * Renders the entry's "contenido_html" into the view. From Android N on, the overload with
     * FROM_HTML_MODE_COMPACT is used, and older versions use the single-argument form.
     */
    void setHtmlContent (JSONObject info, TextView view) throws JSONException {
        String contenidoJson = info.getString("contenido_html");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            view.setText(Html.fromHtml(contenidoJson, Html.FROM_HTML_MODE_COMPACT));
        } else {
            view.setText(Html.fromHtml(contenidoJson));
        }

        // Without LinkMovementMethod, links in the HTML would show but not respond to taps.
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
