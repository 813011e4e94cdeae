/*
 * Shows the lab results of one order, named by the CodOrden and OrdenAnho extras. It fills a
 * sticky-header list from the cached resultados table, then asks the server for the order's
 * results over a shared Volley queue. On success it replaces that order's cached rows and redraws
 * the list from the table. Every pending request carries REQUEST_TAG, so the back, home and
 * list-click handlers can cancel it before leaving. The spinner stays visible while the cache is
 * empty and is hidden by the server reply or by a final failure.
 */
package py.com.mambo.analiza;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.DatabaseUtils;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.v4.app.ActivityCompat;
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

public class Resultados extends AppCompatActivity {
  Ctx ctx;
  String indexField = "id";
  TextView pacienteNombre;
  RequestQueue queue;
  ProgressBar mainProgressBar;
  JSONObject pacienteJson;
  String TAG = "ordenes";
  String CodOrden;
  String OrdenAnho;
  final String REQUEST_TAG = "RESULTADOS_REQUEST";



  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_resultados);
    ctx = CtxSingleton.getInstance().ctx;
    queue = Volley.newRequestQueue(this);
    mainProgressBar = (ProgressBar) findViewById(R.id.mainProgressBar);
    pacienteNombre = (TextView) findViewById(R.id.pacienteNombre);
    CodOrden = getIntent().getStringExtra("CodOrden");
    OrdenAnho = getIntent().getStringExtra("OrdenAnho");

    // The title view shows the "fecha" extra given by the caller, not a patient name.
    pacienteNombre.setText(getIntent().getStringExtra("fecha"));
    Log.d("CodOrden",CodOrden);
    // The cache is drawn before the request starts, so stored results appear at once while the
    // network call runs.
    loadList("");
    executeRequestArray("/get_resultados/" + OrdenAnho + "/" + CodOrden,0);

  }


  private static final int REQUEST_EXTERNAL_STORAGE = 1;
  private static String[] PERMISSIONS_STORAGE = {
    Manifest.permission.READ_EXTERNAL_STORAGE,
    Manifest.permission.WRITE_EXTERNAL_STORAGE
  };

  // Checks if the app has permission to write to device storage
  // If the app does not has permission then the user will be prompted to grant permissions
  public static void verifyStoragePermissions(Activity activity) {
    // Check if we have write permission
    int writePermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

    // Read and write access are requested together under code 1. Nothing is requested when write
    // access is already granted.
    if (writePermission != PackageManager.PERMISSION_GRANTED) {
      // We don't have permission so prompt the user
      ActivityCompat.requestPermissions(
        activity,
        PERMISSIONS_STORAGE,
        REQUEST_EXTERNAL_STORAGE
      );
    }
  }


  @Override
  public void onBackPressed() {
    super.onBackPressed();
    // Cancelling by tag stops delivery of any pending reply, so its callbacks will not touch a
    // closed screen.
    queue.cancelAll(REQUEST_TAG);
  }

  public void goBack(View view) {
    queue.cancelAll(REQUEST_TAG);
    Log.d(REQUEST_TAG,"Request cancelled");
    finish();
  }

  public void goHome(View view) {
    queue.cancelAll(REQUEST_TAG);
    Intent intent;
    intent = new Intent(getApplicationContext(), MainActivity.class);
    // NEW_TASK together with CLEAR_TASK empties the back stack, leaving MainActivity as the only
    // screen.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
    startActivity(intent);
    finish();
  }

  void loadList(String query) {
    // sqlEscapeString quotes and escapes both values, so each is compared as an SQL string
    // literal.
    String sql = "select * from resultados where CodOrden=" + DatabaseUtils.sqlEscapeString(CodOrden)
      + " and OrdenAnho=" + DatabaseUtils.sqlEscapeString(String.valueOf(OrdenAnho)) + " ";
    Log.d("query",sql);
    StickyListHeadersListView stickyList= (StickyListHeadersListView)this.findViewById(R.id.list);

    // list stays null if the query throws, and the emptiness check at the end relies on that.
    ArrayList<Map<String, String>> list = null;
    try {
      list = ctx.queryList(sql);
      Log.d("list", list.toString());
      StickyAdapter adapter = new StickyAdapter(this, list, indexField, "resultado",queue);

      stickyList.setAdapter(adapter);

      // Tapping the list cancels any pending fetch of this screen.
      stickyList.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          Log.d("ONCLICK","Click override");
          queue.cancelAll(REQUEST_TAG);
          Log.d(REQUEST_TAG,"REQUEST CANCELLED");

        }
      });

    } catch (Exception e) {
      // On failure it logs the database name and the contents of sqlite_sequence to help find the
      // problem.
      Log.d("dbname",ctx.db.getDatabaseName());
      String sqlMain = "select * from sqlite_sequence";
      Log.d("tables",ctx.queryList(sqlMain).toString());
      e.printStackTrace();
    }


    // An empty or unreadable cache leaves the spinner visible until the server reply hides it.
    if (list == null || list.size() == 0) {
      mainProgressBar.setVisibility(View.VISIBLE);
    }
  }

  public void addFamiliar(View v) {
    Intent intent;
    intent = new Intent(getApplicationContext(), IdentificacionPaciente.class);
    startActivity(intent);

  }

  public void executeRequestArray(final String queryString, final int retryCount) {
    String callURL = ctx.serverUrl;
    callURL += queryString;
    JsonArrayRequest req = new JsonArrayRequest(Request.Method.GET, callURL, null,
      new Response.Listener<JSONArray>() {
        @Override
        public void onResponse(JSONArray response) {
          Log.d("executeRequestResult",response.toString());
          try {
            // An empty array means the order has no results: the spinner is hidden and the cache
            // is left as it is.
            if (response.length()==0) {
              mainProgressBar.setVisibility(View.GONE);
              return;
            }
            else {
              // The server reports a failure as a first element with an "error" key, and its text
              // is shown in a dialog.
              if (response.getJSONObject(0).has("error")) {
                ctx.displayDialog("Validación",response.getJSONObject(0).getString("error"),Resultados.this);
                mainProgressBar.setVisibility(View.INVISIBLE);
                return;
              }
              if (response.length() > 0) {
                // Old rows of this order are deleted before the inserts so repeated loads do not
                // duplicate them.
                ctx.db.executeQuery("delete from resultados where CodOrden=" + DatabaseUtils.sqlEscapeString(CodOrden)
                  + " and OrdenAnho=" + DatabaseUtils.sqlEscapeString(String.valueOf(OrdenAnho)));
              }
              for (int x = 0; x < response.length(); x++) {
                JSONObject jsonOrden = response.getJSONObject(x);
                Map<String,String> row = new HashMap<String, String>();
                row.put("CodOrden",jsonOrden.getString("CodOrden"));
                row.put("OrdenAnho",jsonOrden.getString("OrdenAnho"));
                // The full JSON object is kept in "datos". Only the order keys and the file name
                // are stored as separate columns.
                row.put("datos",jsonOrden.toString());
                // For example, CodOrden "15" and CodUnidadLab "3" give the file name "15_3.pdf".
                row.put("path",jsonOrden.getString("CodOrden") + "_" + jsonOrden.getString("CodUnidadLab") + ".pdf");
                ctx.executeQueryWithMap(row,"resultados");
              }
              loadList("");
            }
          }
          catch (JSONException ex) {
            // A malformed item stops the loop partway, and rows already written stay in the table.
            ex.printStackTrace();
          }
          // This runs after a normal success and after a JSONException, so the spinner is hidden
          // and the list is redrawn either way.
          mainProgressBar.setVisibility(View.GONE);
          loadList("");

        }
      },

      new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
          Log.d(TAG, "Error: " + error.getMessage());
          // Each failure schedules one more attempt after one second, up to MAX_RETRY_COUNT extra
          // attempts, unless the screen was left. After that the user sees a connection dialog.
          if (retryCount < ctx.MAX_RETRY_COUNT) {
            // The interval equals the total time, so onFinish fires once, one second later.
            new CountDownTimer(1000, 1000) {

              public void onTick(long millisUntilFinished) {
                // not used
              }

              public void onFinish() {
                // No further attempt starts once the activity is finishing.
                if (!isFinishing()) {
                  executeRequestArray(queryString, retryCount + 1);
                }
              }
            }.start();
          }
          else {
            ctx.displayDialog("Error","Verificar conexion a Internet",Resultados.this);
            mainProgressBar.setVisibility(View.GONE);
          }
        }
      }) {
      /** Passing some request headers* */
      @Override
      public Map<String, String> getHeaders() throws AuthFailureError {
        Map<String, String> headers = new HashMap<String, String>();
        // NO_WRAP keeps a line break out of the encoded credentials, which must sit on a single
        // header line.
        String auth = "Basic "
          + Base64.encodeToString("usuario@example.com:PASSWORD_PLACEHOLDER".getBytes(),
          Base64.NO_WRAP);

        headers.put("Authorization", auth);
        return headers;
      }
    };

    // Volley itself tries once more before onErrorResponse runs, and a multiplier of 1 doubles the
    // timeout on that try (for example 5000 ms, then 10000 ms).
    req.setRetryPolicy(new DefaultRetryPolicy(ctx.MY_SOCKET_TIMEOUT_MS,1,1));
    req.setTag(REQUEST_TAG);

    // Adding request to request queue
    queue.add(req);

  }

}
