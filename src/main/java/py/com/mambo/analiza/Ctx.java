/*
 * Gives the app's screens one shared toolkit built on an Android Context: lazy opening of the main
 * and local databases held by a DBHandler, SQL insert and update text built from column-to-value
 * maps, runtime permission checks, currency formatting of numeric map values, and JSON POSTs to
 * the server with retries. Most query helpers call connectDb themselves when the handler is
 * missing or closed, so callers need not open anything first. A database refresh runs as a cycle:
 * downloadDbTask writes the server response to the private file temp_db.sqlite, its onPostExecute
 * calls copyServerDatabase, which copies that file over the main database file, reopens it and
 * starts a new download if a probe query throws. SharedPreferences hold the signed-in user's JSON,
 * the user id and the time of the last refresh.
 */
package py.com.mambo.analiza;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.database.SQLException;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Ctx {

    static String staticServerUrl = "";
    public int MY_SOCKET_TIMEOUT_MS = 120 * 1000; //120 segundos
    public int MAX_RETRY_COUNT = 5;

    /**
     * Base address for server calls: getData appends "/" plus a path and downloadDbTask appends
     * "/get_db", so a value ending in a slash produces a doubled slash.
     */
    public String serverUrl = "http://analiza.example";
    /**
     * Built once in the constructor; the pattern uses 24-hour HH with seconds, unlike the H:m:s
     * pattern that downloadDbTask uses for its timestamp.
     */
    public DateTimeFormatter jodaDbFormatter;
    Resources resources;
    int screenHeight;
    SimpleDateFormat dateTimeFormat;
    SimpleDateFormat dateFormat;
    static Typeface mFont;
    public SharedPreferences preferences;
    Context _context;
    public DBHandler db;

    /**
     * Only stores the context and builds preferences and formatters; no database is opened here,
     * connectDb does that on first use.
     */
    public Ctx(Context context) {
        preferences = context.getSharedPreferences("analiza", Context.MODE_MULTI_PROCESS);
        Locale locale = new Locale("es_PY");
        dateTimeFormat = new SimpleDateFormat("dd-MM-yyyy H:mm", locale);
        dateFormat = new SimpleDateFormat("dd-MM-yyyy", locale);

        _context = context;
        jodaDbFormatter = DateTimeFormat.forPattern("yyyy-MM-dd HH:mm:ss");
    }

    /**
     * Creates the DBHandler once and runs both create steps on it; an IOException there is only
     * printed, so the open steps below still run. The main and local handles are then opened
     * independently, each only if closed. An SQLException from opening reaches the caller.
     */
    public void connectDb() {

        if (db == null) {
            db = new DBHandler(_context);
            try {
                db.createDataBase();
                db.createDataBaseLocal();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        if (!db.mainIsOpen()) {
            try {
                db.openDataBase();
            } catch (SQLException sqle) {
                throw sqle;
            }
        }
        // This branch opens the main database again before opening the local one.
        if (!db.localIsOpen()) {
            try {
                db.openDataBase();
                db.openDataBaseLocal();
            } catch (SQLException sqle) {
                throw sqle;
            }
        }
    }

    /**
     * Leaves db non-null, so a later connectDb reuses the same handler and only reopens it.
     */
    public void closeDB() {
        if (db != null) {
            db.close();
        }
    }

    /**
     * The "Principal" variants check and read the main database; the unsuffixed queryList and
     * queryMap check and read the local one.
     */
    public ArrayList<Map<String, String>> queryListPrincipal(String query) {
        if (db == null) {
            connectDb();
        }

        if (!db.mainIsOpen()) {
            connectDb();
        }
        return db.queryList(query);
    }
    public ArrayList<Map<String, String>> queryList(String query) {
        if (db == null) {
            connectDb();
        }

        if (!db.localIsOpen()) {
            connectDb();
        }
        return db.queryListLocal(query);
    }

    /**
     * Returns a single row as a column-to-value map, through the main handle.
     */
    public Map<String, String> queryMapPrincipal(String query) {
        if (db == null) {
            connectDb();
        }

        if (!db.mainIsOpen()) {
            connectDb();
        }

        return db.querySingleton(query);
    }

    public Map<String, String> queryMap(String query) {
        if (db == null) {
            connectDb();
        }

        if (!db.localIsOpen()) {
            connectDb();
        }

        return db.querySingletonLocal(query);
    }

    /**
     * Columns and values come from the same keySet iteration, so their order matches. A null value
     * becomes the bare SQL null; any other value is quoted with each single quote doubled, e.g.
     * {nombre: "O'Hara", nota: null} gives insert into t (nombre, nota) values ('O''Hara', null).
     * Returns 1 whatever the statement does.
     */
    public int executeQueryWithMap(Map<String, String> map, String table) {
        if (db == null) {
            connectDb();
        }

        if (!db.localIsOpen()) {
            connectDb();
        }
        Set<String> keys = map.keySet();
        ArrayList<String> columnas = new ArrayList<>();
        ArrayList<String> valores = new ArrayList<>();
        for (String key : keys) {
            String value = map.get(key);
            columnas.add(key);
            valores.add(value == null ? "null" : "'" + value.replace("'", "''") + "'");
        }
        String columnsPart = implode(columnas);
        String valuesPart = implode(valores);

        String query = "insert into " + table + " (" + columnsPart + ") values (" + valuesPart + ")";
        db.executeQuery(query);
        return 1;
    }

    /**
     * Builds "update t set a='x', b=null, ", strips the last two characters, and appends
     * whereFilter verbatim, so whereFilter carries its own leading space and where keyword, e.g. "
     * where id = 5". The map needs at least one entry: with none, the trim cuts into "set" itself.
     * Values are escaped the same way as in executeQueryWithMap.
     */
    public void updateQueryWithMap(Map<String, String> map, String table, String whereFilter) {
        if (db == null) {
            connectDb();
        }

        if (!db.localIsOpen()) {
            connectDb();
        }

        Set<String> keys = map.keySet();
        String query = " update " + table + " set ";
        String comma_separated;

        for (String key: keys) {
            query += key + "=" + (map.get(key) == null ? "null" : "'" + map.get(key).replace("'", "''") + "'") + ", ";
        }
        comma_separated = query.substring(0, query.length()-2);

        comma_separated += whereFilter;
        db.executeQuery(comma_separated);
    }

    /**
     * Same statement building as updateQueryWithMap, behind the same local-handle check.
     */
    public void updateQueryWithMapLocal(Map<String, String> map, String table, String whereFilter) {

        if (db == null) {
            connectDb();
        }

        if (!db.localIsOpen()) {
            connectDb();
        }

        Set<String> keys = map.keySet();
        String query = " update " + table + " set ";
        String comma_separated;

        for (String key: keys) {
            query += key + "=" + (map.get(key) == null ? "null" : "'" + map.get(key).replace("'", "''") + "'") + ", ";
        }
        comma_separated = query.substring(0, query.length()-2);

        comma_separated += whereFilter;
        db.executeQuery(comma_separated);
    }

    /**
     * Joins with ", " after removing every "" and null entry; the caller's list is changed in
     * place, losing those entries and its first element. Example: ["a", "", "b"] gives "a, b"; an
     * empty or all-blank list gives "".
     */
    public static String implode(ArrayList<String> array) {
        // drop empty entries and check if the array is empty
        array.removeAll(Arrays.asList("", null));
        if (array.isEmpty()) {
            return "";
        }

        // use StringBuilder instead of concatenate strings
        StringBuilder sBuilder = new StringBuilder();
        // Taking the first element out before the loop puts separators only between items.
        sBuilder.append(array.remove(0));

        for (String val : array) {
            sBuilder.append(", ").append(val);
        }

        return sBuilder.toString();
    }

    /**
     * Unlike executeQueryWithMap, a null value becomes the empty string '' rather than SQL null.
     * There is no connectDb check here, so db must already be created and open. replaceAll treats
     * the quote as a regex that matches only a literal quote, so O'Hara becomes 'O''Hara'.
     */
    public void insertWithMap(Map<String, String> map, String table) {
        Set<String> keys = map.keySet();
        ArrayList<String> columnas = new ArrayList<>();
        ArrayList<String> valores = new ArrayList<>();
        for (String key : keys) {
            String value = map.get(key);
            String finalValue = "";

            if(value == null){
                value = "";
            }

            finalValue = value.replaceAll("'","''");

            columnas.add(key);
            valores.add("'" + finalValue + "'");
        }
        String columnsPart = implode(columnas);
        String valuesPart = implode(valores);

        String query = "insert into " + table + " (" + columnsPart + ") values (" + valuesPart + ")";
        db.executeQuery(query);
    }

    /**
     * Same statement as insertWithMap, also logged under the tag "sql"; insertarEnvios uses it to
     * queue rows in envios.
     */
    public void insertWithMapLocal(Map<String, String> map, String table) {
        Set<String> keys = map.keySet();
        ArrayList<String> columnas = new ArrayList<>();
        ArrayList<String> valores = new ArrayList<>();
        for (String key : keys) {
            String value = map.get(key);
            String finalValue = "";

            if(value == null){
                value = "";
            }

            finalValue = value.replaceAll("'","''");

            columnas.add(key);
            valores.add("'" + finalValue + "'");
        }
        String columnsPart = implode(columnas);
        String valuesPart = implode(valores);

        String query = "insert into " + table + " (" + columnsPart + ") values (" + valuesPart + ")";
        Log.d("sql", query);
        db.executeQuery(query);
    }

    /**
     * getIdentifier returns 0 when no drawable has that name, and getDrawable(0) then throws
     * Resources.NotFoundException.
     */
    public Drawable getDrawableWithString(String imageName){
        int resID = _context.getResources().getIdentifier(imageName , "drawable", _context.getPackageName());
        return _context.getResources().getDrawable(resID);
    }

    //Funcion de permisos para las versiones nueva de Android
    static int permisionCounter;
    /**
     * When the permission is missing, the static counter is bumped and used as the request code,
     * so each request in the process gets a new code. The context is cast to Activity, so this
     * needs a Ctx built from an Activity. Returning false only means a request was started; the
     * user's answer arrives later in that activity's permission callback.
     */
    public boolean pedirPermiso(String permisoNombre, String alerta) {
        //Pedir Permiso
        if (ActivityCompat.checkSelfPermission(_context, permisoNombre) != PackageManager.PERMISSION_GRANTED) {
            //Si no tiene permisos, pedirlos
            permisionCounter++;
            Toast.makeText(_context, alerta, Toast.LENGTH_LONG).show();
            ActivityCompat.requestPermissions(((Activity)_context), new String[]{permisoNombre}, permisionCounter);
            return false;
        } else
            return true;
    }

    /**
     * Below API 23 (M), or with a null context or list, this returns true without checking, since
     * runtime grants exist only from M on. An empty list also returns true.
     */
    public static boolean hasPermissions(Context context, String... permissions) {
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
     * Requests all four permissions together with request code 1, and only when at least one is
     * missing.
     */
    public void pedirTodosLosPermisos(Activity activity){
        String[] PERMISSIONS = {
                Manifest.permission.INTERNET,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_NETWORK_STATE,
        };

        if(!hasPermissions(activity, PERMISSIONS)){
            ActivityCompat.requestPermissions(activity, PERMISSIONS , 1);
        }
    }


    /**
     * Builds a multi-line description of API level, model, product, release and brand; returns
     * "nop" if reading any of them throws.
     */
    public String getDeviceSuperInfo() {
        try {
            String myAndroidDeviceId = "OS API Level: " + android.os.Build.VERSION.SDK_INT;


            myAndroidDeviceId = myAndroidDeviceId + "\n Model (and Product): " + android.os.Build.MODEL + " ("+ android.os.Build.PRODUCT + ")";

            String androidOs = myAndroidDeviceId + "\n RELEASE: " + Build.VERSION.RELEASE;

            androidOs = androidOs + "\n BRAND: " + Build.BRAND;

            return androidOs;
        } catch (Exception e) {
            Log.e("erorr info device", "Error getting Device INFO");
            return "nop";
        }
    }

    /**
     * Returns the static field, which is separate from the instance serverUrl that getData and the
     * download use.
     */
    public static String getServerUrl(){
        return staticServerUrl;
    }

    /**
     * The existence of the target directory is the only marker: once it exists, the method returns
     * at once, so assets added later are not copied on a device that already has it. Each root
     * asset entry is copied by copyFileTo; a failure is logged and the loop goes on to the next
     * name.
     */
    public void copyImagesAndDocs() {

        AssetManager assetManager = _context.getAssets();

        File folder = new File("/data/data/" + _context.getPackageName() + "/assets");
        if (folder.isDirectory()) {
            return;
        }
        folder.mkdirs();
        Log.d("FOLDER", folder.getAbsolutePath());

        String[] files = null;

        try {
            files = assetManager.list("");
        } catch (IOException e) {
            Log.e("tag", "Failed to get asset file list.", e);
        }
        if (files != null) for (String filename : files) {
            Log.d("CURFILE", filename);
            try {
                copyFileTo(filename);
            } catch (IOException e) {
                Log.e("ASSETS CP", "Failed to copy asset file: " + filename, e);
            }
        }

    }

    /**
     * Streams the asset in 1 KB chunks; the loop stops when read returns 0 or -1. Both streams are
     * closed in finally even when a write fails.
     */
    public void copyFileTo(String filename) throws IOException {
        InputStream in = _context.getAssets().open(filename);
        OutputStream out = null;
        try {
            String out_url = "/data/data/" + _context.getPackageName() + "/assets/" + filename;
            out = new FileOutputStream(out_url);

            byte[] buffer = new byte[1024];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            out.flush();
        } finally {
            if (out != null) {
                out.close();
            }
            in.close();
        }
    }

    /**
     * Closes the databases first so the file is not held open while it is overwritten. The source
     * is temp_db.sqlite in the app's private files, written by downloadDbTask; a missing file is
     * logged and the copy skipped. After reopening, a query on activos_fijos through queryMap
     * serves as a check: if it throws, a new download starts, whose onPostExecute calls this
     * method again, so the cycle repeats until the check passes.
     */
    public void copyServerDatabase(){
        closeDB();
        InputStream inputStream = null;
        OutputStream outputStream = null;

        try {
            inputStream = this._context.openFileInput("temp_db.sqlite");

            String outFileName = DBHandler.DB_PATH + DBHandler.DB_NAME;

            outputStream = new FileOutputStream(outFileName);

            copyFile(outputStream, inputStream);

        } catch (Exception e) {
            Log.e("get_db", "Server Database was not found - did it download correctly?", e);
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (IOException e) {
                Log.e("get_db", "failed to close databases");
            }
        }
        // Closing and reconnecting makes the handler open the freshly copied file.
        closeDB();
        connectDb();
        try {
            queryMap("select * from activos_fijos ");
        } catch (Exception e){
            e.printStackTrace();
            new downloadDbTask().execute("");
            return;
        }
        Log.d("get_db","db_bajada en ctx");
    }

    /**
     * Note the argument order, output before input; copies in 1 KB chunks and flushes but closes
     * neither stream.
     */
    public void copyFile(OutputStream myOutput, InputStream myInput) throws IOException {
        byte[] buffer = new byte[1024];
        int length;
        while ((length = myInput.read(buffer)) > 0) {
            myOutput.write(buffer, 0, length);
        }
        myOutput.flush();
    }

    /**
     * Only logs; downloadDbTask calls it from doInBackground, off the main thread.
     */
    public void showNoInternetError(){
        Log.d("Internet","sin Internet");
    }

    /**
     * getIdentifier itself returns 0 when nothing matches; -1 comes back only if the lookup
     * throws.
     */
    public int getResourceId(String nombre, String tipo, String paquete){
        try {
            return _context.getResources().getIdentifier(nombre , tipo, paquete);
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Every comma and period is stripped before parsing, so "1.234.567" parses as 1234567 and
     * "12.50" as 1250. The Italian locale groups with periods, giving "PYG 1.234.567". With
     * division > 0 the value is divided with integer truncation: 1234567 / 7000 = 176 gives "USD
     * 176". A missing key throws NullPointerException and non-numeric text throws
     * NumberFormatException.
     */
    public static String getFormatedNumberWithMap(Map<String, String> map, String key,int division){
        Long number = Long.parseLong(map.get(key).replaceAll(",","").replaceAll("\\.",""));

        DecimalFormat df = (DecimalFormat) NumberFormat.getInstance(Locale.ITALIAN);
        df.applyPattern("#,###");
        String formated = df.format(number);
        if(division > 0){
            formated = "USD " + df.format(number/division);
        }else
            formated = "PYG " + formated;

        return formated;
    }

    /**
     * Same parsing and formatting for a Long map; a missing key turns into the text "null", which
     * fails to parse with NumberFormatException.
     */
    public static String getFormatedNumberWithIntMap(Map<String, Long> map, String key,int division){
        Long number = Long.parseLong((""+map.get(key)).replaceAll(",","").replaceAll("\\.",""));

        DecimalFormat df = (DecimalFormat) NumberFormat.getInstance(Locale.ITALIAN);
        df.applyPattern("#,###");
        String formated = df.format(number);
        if(division > 0){
            formated = "USD " + df.format(number/division);
        }else
            formated = "PYG " + formated;

        return formated;
    }

    /**
     * Same stripping and truncating division as the formatted variants, without grouping or
     * currency: "1.500.000" with division 7000 gives "214".
     */
    public static String getRawNumberWithMap(Map<String, String> map, String key,int division){
        Long number = Long.parseLong(map.get(key).replaceAll(",","").replaceAll("\\.",""));

        if(division > 0){
            number = number/division;
        }
        return "" + number;
    }

    /**
     * For each id in the array, inserts an autorizadores row with autorizado "0" and queues it in
     * envios with action "nueva". An element that cannot be read as a string is logged and
     * skipped; the others are still processed. insertWithMap does no connect check, so the
     * database must already be open.
     */
    public void guardarAutorizadoresGestion(String gestionId, JSONArray autorizadores){
        for (int i = 0; i < autorizadores.length(); i++) {
            try {
                String usuarioId = autorizadores.getString(i);

                Map<String, String> itemMap = new HashMap<>();
                itemMap.put("gestion_id", gestionId);
                itemMap.put("usuario_id", usuarioId);
                itemMap.put("autorizado", "0");
                insertWithMap(itemMap,"autorizadores");
                insertarEnvios(itemMap,"autorizadores", "nueva");
            } catch (JSONException jsonException) {
                jsonException.printStackTrace();
            }
        }
    }
    /**
     * When the row has no "id", the largest id in the table, read through the local handle, is
     * taken as the id of the row just inserted. The queued record holds the row as JSON plus
     * table, action and the stored user id, which is "" when none is saved.
     */
    public void insertarEnvios(Map<String, String> map, String tabla, String accion){
        JSONObject jsonObject = new JSONObject(map);

        if (!jsonObject.has("id")) {
            Map<String, String> idMap = queryMap("select max(id) as id from " + tabla);
            String id = idMap.get("id");
            try {
                jsonObject.put("id", id);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        Map<String, String> envioMap = new HashMap<>();
        envioMap.put("data_json", jsonObject.toString());
        envioMap.put("usuario_id", preferences.getString("usuario_id", ""));
        envioMap.put("tabla", tabla);
        envioMap.put("accion", accion);
        insertWithMapLocal(envioMap, "envios");

    }

    /**
     * Missing or malformed user JSON raises JSONException and yields false; true only when rol_id
     * parses to 2. A non-numeric rol_id throws NumberFormatException to the caller.
     */
    public boolean esUsuarioGenerico() {
        try{
            JSONObject usuarioJson = new JSONObject(preferences.getString("usuario_json",""));
            Log.d("usuarioJson", usuarioJson.toString());
             int rolId = Integer.parseInt(usuarioJson.getString("rol_id"));
             if(rolId == 2) return true;

        } catch (JSONException e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Checks the same four permissions that pedirTodosLosPermisos requests.
     */
    public boolean tienePermisosOtorgados(Activity activity){
        if(Ctx.hasPermissions(activity,
                Manifest.permission.INTERNET, Manifest.permission.READ_EXTERNAL_STORAGE
                , Manifest.permission.WRITE_EXTERNAL_STORAGE
                , Manifest.permission.ACCESS_NETWORK_STATE

        )) return true;
        return false;
    }
    /**
     * POSTs to serverUrl + "/" + url with Basic credentials and JSON headers; a body is attached
     * only when jsonObject is non-null. Any exception, including all retries failing, is printed
     * and null is returned.
     */
    public String getData(String url, JSONObject jsonObject) {
        String myUrl = serverUrl + "/" + url;
        Log.d("url getdata", myUrl);
        String responseText = null;
        try {
            HttpPost httpPost = new HttpPost(myUrl);
            String userName = "api-user@analiza.example";
            String password = "API_PASSWORD";
            String authString = userName + ":" + password;
            // NO_WRAP keeps the encoded credentials on one line, as a header value must be.
            byte[] authEncBytes = Base64.encode(authString.getBytes(), Base64.NO_WRAP);
            String authStringEnc = new String(authEncBytes);

            httpPost.setHeader("Authorization", "Basic " + authStringEnc);
            httpPost.setHeader("Content-Type", "application/json");
            httpPost.setHeader("Accept", "application/json");

            if (jsonObject != null) {
                Log.d("objet", jsonObject.toString());
                StringEntity stEntity = new StringEntity(jsonObject.toString(), "UTF-8");
                httpPost.setEntity(stEntity);
            }


            responseText = runHttpRequest(httpPost);

            Log.d("getData response", responseText);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return responseText;
    }

    /**
     * Uses 30-second connect and read timeouts and makes up to 10 attempts. After the last failure
     * it throws the most recent IOException; if every attempt failed only on cloning,
     * lastException is still null and the throw raises NullPointerException.
     */
    public String runHttpRequest(HttpPost request) throws IOException
    {
        HttpParams httpParams = new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParams, 30000);
        HttpConnectionParams.setSoTimeout(httpParams, 30000);

        HttpClient httpclient = new DefaultHttpClient(httpParams);

        IOException lastException = null;

        // retry the request up to 10 times, rethrowing the last I/O error
        for (int x=0; x<10; x++)
        {
            try {
                // Each attempt executes a fresh clone, so a consumed or aborted request is never
                // reused.
                HttpPost requestCopy = (HttpPost) request.clone();
                HttpResponse response = httpclient.execute(requestCopy);
                int codigoEstado = response.getStatusLine().getStatusCode();
                Log.d("statusCode", codigoEstado + "");
                if (codigoEstado == 500) {
                    // The toast is posted to the main looper because this method runs on a worker
                    // thread. A 500 still goes on to handleResponse, which throws, so the attempt
                    // is retried.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            Toast.makeText(_context, "Error interno de servidor", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
                ResponseHandler<String> responseHandler = new BasicResponseHandler();
                // handleResponse throws an IOException for status codes of 300 and above, so any
                // other status is a success.
                String responseBody = responseHandler.handleResponse(response);
                if (codigoEstado < 300) return responseBody;
                requestCopy.abort();
            }
            catch (IOException intentoEx)
            {
                lastException = intentoEx;
                Log.d("error request", lastException.toString());
            } catch (CloneNotSupportedException e) {
                e.printStackTrace();
            }
        }
        throw lastException;
    }

    /**
     * Shows an alert with a single "Aceptar" button that only dismisses it.
     */
    public void displayDialog(String titulo, String mensaje, Activity activity){
        new AlertDialog.Builder(activity)
                .setTitle(titulo)
                .setMessage(mensaje)
                .setIcon(android.R.drawable.ic_dialog_alert)
                .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }})
                .show();
    }
    /**
     * Started by copyServerDatabase when its check query fails; on success its onPostExecute calls
     * copyServerDatabase again.
     */
    private class downloadDbTask extends AsyncTask<String, Integer, String> {

        String nowDateString;

        /**
         * The timestamp is taken once on the UI thread before the download; the same text is sent
         * to the server and saved afterwards. H:m:s has no zero padding, so 9:05:03 prints as
         * 9:5:3.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            DateTime now = new DateTime();
            DateTimeFormatter dtf = DateTimeFormat.forPattern("yyyy-MM-dd H:m:s");
            nowDateString = dtf.print(now);
        }

        /**
         * Sends the installed version name ("0" if the package lookup fails) and the timestamp as
         * a form-encoded POST with Basic credentials. The whole response is buffered in memory in
         * 50-byte reads and then written to temp_db.sqlite. On any error it logs and calls
         * cancel(true); a cancelled AsyncTask runs onCancelled instead of onPostExecute, so no
         * copy happens and the timestamp is not saved.
         */
        @Override
        protected String doInBackground(String... s) {
            try {
                Log.d("get_db","downloading database");
                URL url = new URL(serverUrl + "/get_db");

                String currentVersion = "0";
                PackageInfo pInfo = null;
                try {
                    pInfo = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0);
                    currentVersion = pInfo.versionName;
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }

                Map<String, Object> params = new LinkedHashMap<>(); // Para mantener orden en post methodo
                params.put("version_instalada", currentVersion);
                params.put("ultima_actualizacion", nowDateString);

                StringBuilder postData = new StringBuilder();
                for (Map.Entry<String, Object> param : params.entrySet()) {
                    // The separator goes only between pairs, giving
                    // version_instalada=...&ultima_actualizacion=... in insertion order.
                    if (postData.length() != 0) postData.append('&');
                    postData.append(URLEncoder.encode(param.getKey(), "UTF-8"));
                    postData.append('=');
                    postData.append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                }
                byte[] postDataBytes = postData.toString().getBytes("UTF-8");

                HttpURLConnection c = (HttpURLConnection) url.openConnection();

                String nombreUsuario = "db-user@analiza.example";
                String contrasena = "DB_PASSWORD";
                String userCreds = nombreUsuario + ":" + contrasena;
                byte[] userCredsEncBytes = Base64.encode(userCreds.getBytes(), Base64.NO_WRAP);
                String userCredsEnc = new String(userCredsEncBytes);

                c.setRequestProperty("Authorization", "Basic " + userCredsEnc);

                c.setRequestMethod("POST");
                c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                // Length is the byte count of the UTF-8 body, not its character count.
                c.setRequestProperty("Content-Length", String.valueOf(postDataBytes.length));
                c.setDoOutput(true);

                c.getOutputStream().write(postDataBytes);
                InputStream is = c.getInputStream();
                BufferedInputStream inputstream = new BufferedInputStream(is);

                ByteArrayOutputStream response = new ByteArrayOutputStream();
                byte[] buffer = new byte[50];

                int len = 0;
                try {
                    while ((len = inputstream.read(buffer, 0, buffer.length)) != -1) {
                        response.write(buffer, 0, len);
                    }
                } finally {
                    inputstream.close();
                    c.disconnect();
                }

                // MODE_PRIVATE replaces any earlier temp_db.sqlite rather than appending to it.
                FileOutputStream fos = _context.openFileOutput("temp_db.sqlite", Context.MODE_PRIVATE);
                try {
                    fos.write(response.toByteArray());
                } finally {
                    fos.close();
                }
                return "listo";
            } catch (IOException e) {
                Log.e("get_db", "downloadDatabase Error: ", e);
                showNoInternetError();
                this.cancel(true);
            } catch (NullPointerException e){
                Log.e("get_db", "downloadDatabase Error: ", e);
                showNoInternetError();
                this.cancel(true);
            } catch (Exception e){
                Log.e("get_db", "downloadDatabase Error: ", e);
                showNoInternetError();
                this.cancel(true);
            }
            return "listo";
        }
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            Log.d("progressUpdate", "" + progress[0]);
        }

        /**
         * Runs on the main thread after a download that was not cancelled: copies the file in,
         * then records the timestamp from onPreExecute. commit writes it to storage before
         * returning.
         */
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            copyServerDatabase();

            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("ultima_actualizacion", nowDateString);
            editor.commit();
        }

    }
}
