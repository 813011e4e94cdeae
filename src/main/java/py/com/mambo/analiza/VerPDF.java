/*
 * Downloads and shows a merged result PDF for one order. onCreate reads OrdenAnho and CodOrden
 * from the intent and names a file under the external Download folder. When write permission and a
 * network are available, DownloadFile fetches the PDF from the configured server. Its
 * onPostExecute hides the progress bar and calls view(), which adds a PdfRendererBasicFragment.
 * Offline, a cached non-empty file is shown after a warning dialog; otherwise a dialog closes the
 * activity. Without permission, the download starts from onRequestPermissionsResult instead, and
 * back navigation cancels the task.
 */
package py.com.mambo.analiza;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.StrictMode;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.io.File;
import java.lang.reflect.Method;

public class VerPDF extends AppCompatActivity {
    /**
     * Fragment tag used when view() adds the renderer fragment.
     */
    public static final String FRAGMENT_PDF_RENDERER_BASIC = "pdf_renderer_basic";
    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Read and write storage permissions, requested together by verifyStoragePermissions.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };
    String CodOrden;
    String OrdenAnho;
    /**
     * Kept so that view() adds the fragment only on a fresh start; after recreation the fragment
     * manager restores the existing one.
     */
    Bundle globalSavedInstanceState;
    File root;
    String fileName;
    DownloadFile downloadFile;
    /**
     * Taken from the singleton, and supplies serverUrl for the download address.
     */
    Ctx ctx;
    ProgressBar mainProgressBar;
    String fileTitle;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ver_pdf_container);
        globalSavedInstanceState = savedInstanceState;
        mainProgressBar = (ProgressBar) findViewById(R.id.mainProgressBar);
        mainProgressBar.setVisibility(View.VISIBLE);
        ctx = CtxSingleton.getInstance().ctx;
        root = Environment.getExternalStorageDirectory();
        fileTitle = "Resultados";
        OrdenAnho = getIntent().getStringExtra("OrdenAnho");
        CodOrden = getIntent().getStringExtra("CodOrden");
        // For OrdenAnho "A" and CodOrden "15", this gives "A_15.pdf"; a missing extra puts the
        // text "null" into the name.
        fileName =  OrdenAnho+"_"+CodOrden+".pdf";
        Log.d("filename",fileName);
        // Without the permission, the download starts from onRequestPermissionsResult instead.
        if(ActivityCompat.checkSelfPermission(VerPDF.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            if(isConnected()) {
                Log.d("PDFExiste", "Descargar pdf");

                downloadFile =  new DownloadFile();
                // The URL and the file name are passed in this order and read back as strings[0]
                // and strings[1] in doInBackground.
                downloadFile.execute(ctx.serverUrl+"/get_resultado_unido/"+OrdenAnho+"/"+CodOrden,fileName);
            }else{

                String path = root.getAbsolutePath() + "/Download/"+fileName;
                Log.d("path",path);
                File fileDownload = new File(path);
                Log.d("PDFFILELENGTH",""+fileDownload.length());
                // A zero-length file is treated like a missing one, so a failed earlier download
                // is not shown as a result.
                if(!fileDownload.exists() || fileDownload.length() == 0) {
                    new AlertDialog.Builder(this)
                            .setTitle("Sin internet")
                            .setMessage("Verifique su conexión a internet e inténtelo nuevamente")

                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    dialog.dismiss();
                                    finish();
                                }
                            }).show();
                }else{

                    Log.d("PDFExiste", "El pdf existe");

                    new AlertDialog.Builder(this)
                            .setTitle("Resultado no actualizado")
                            .setMessage("Se muestra el último resultado obtenido.\nVerifique su conexión a internet e inténtelo nuevamente")

                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {

                                    dialog.dismiss();
                                    // Shows the cached copy only after the user accepts the
                                    // warning.
                                    view();
                                }
                            }).show();
                }
            }
        }else{
            Log.d("PERMISSION","Pedir permiso");
            Log.d("PERMISSION",(ActivityCompat.checkSelfPermission(VerPDF.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)?"SI":"NO");
            Log.d("PERMISSION",Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if(ActivityCompat.checkSelfPermission(VerPDF.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
                ActivityCompat.requestPermissions(
                        VerPDF.this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        REQUEST_EXTERNAL_STORAGE
                );
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try
            {
                Method m = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                m.invoke(null);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }

    }
    @Override
    public void onBackPressed() {
        // The back key takes the same cancel-and-finish path as goBack.
        goBack(null);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case REQUEST_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission granted: download the PDF.
                    Toast.makeText(getApplicationContext(),"Permiso concedido",Toast.LENGTH_SHORT).show();
                    String path = root.getAbsolutePath() + "/Download/"+fileName;
                    Log.d("path",path);
                    File fileDownload = new File(path);
                    Log.d("PDFExiste", "Descargar PDF");
                    // Starts the same download as onCreate but skips the connectivity check;
                    // network failures are handled inside doInBackground.
                    downloadFile =  new DownloadFile();
                    downloadFile.execute(ctx.serverUrl+"/get_resultado_unido/"+OrdenAnho+"/"+CodOrden,fileName);


                }
                else {

                    // Permission denied: the results can't be shown.
                    Toast.makeText(getApplicationContext(),"Permiso rechazado, no podra ver los resultados",Toast.LENGTH_LONG).show();

                    // Without the permission nothing can be saved or shown, so the activity
                    // closes.
                    finish();
                }
                return;
            }
        }
    }
    public void goBack(View view) {
        // cancel(true) interrupts the background thread. A cancelled AsyncTask runs onCancelled
        // instead of onPostExecute, so view() is not called after leaving.
        if(downloadFile != null)
            downloadFile.cancel(true);
        finish();
    }
    public void goHome(View view) {

        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        // These flags start MainActivity in a new task and clear every activity above it from the
        // back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
    private boolean isConnected() {
        ConnectivityManager connMgr = (ConnectivityManager)
                getSystemService(Context.CONNECTIVITY_SERVICE);
        // Counts as connected if either the mobile or the Wi-Fi network is connected. A device
        // without one of them, such as a Wi-Fi-only tablet, has no NetworkInfo for it.
        NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        return ((mobile != null && mobile.getState() == NetworkInfo.State.CONNECTED) ||
                (wifi != null && wifi.getState() == NetworkInfo.State.CONNECTED));
    }
    public void view() {
        Log.d("ver pdf","vinedo");
        // commitAllowingStateLoss lets the fragment be added even after onSaveInstanceState, for
        // example when a download finishes while the activity is in the background.
        if (globalSavedInstanceState == null) {
            try {
                PdfRendererBasicFragment fragment = new PdfRendererBasicFragment();
                fragment.setFileName(fileName);
                fragment.setTitle(fileTitle);
                getSupportFragmentManager()
                        .beginTransaction()
                        .add(R.id.container, fragment,
                                FRAGMENT_PDF_RENDERER_BASIC)
                        .commitAllowingStateLoss();
            } catch (Exception e) {
                Log.d("OPENFILE","" + e.getLocalizedMessage());
            }
        }
    }
    /**
     * Asks for both storage permissions when write access is missing, using the same request code
     * as onCreate.
     */
    public static void verifyStoragePermissions(Activity activity) {
        // Check if we have write permission
        int writePermission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (writePermission != PackageManager.PERMISSION_GRANTED) {
            // We don't have permission so prompt the user
            ActivityCompat.requestPermissions(
                    activity,
                    PERMISSIONS_STORAGE,
                    REQUEST_EXTERNAL_STORAGE
            );
        }
    }
    /**
     * Downloads on a background thread. onPostExecute runs whether or not the download failed,
     * because errors are caught here. After a failure, view() shows whatever file was saved
     * earlier under the same name.
     */
    private class DownloadFile extends AsyncTask<String, Void, Void> {

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            mainProgressBar.setVisibility(View.GONE);
            view();
        }

        @Override
        protected Void doInBackground(String... strings) {
            String fileUrl = strings[0];
            // Shadows the field of the same name; both hold the value passed from execute.
            String fileName = strings[1];
            String path = root.getAbsolutePath() + "/Download/" + fileName;

            File fileDownload = new File(path);
            try {
                FileDownloader.downloadFile(fileUrl, fileDownload);
            }
            catch (Exception e) {
                Log.d("DOWNLOADFILE try", "" + e.getMessage());
                // Only this exact message shows a dialog; every other failure is only logged.
                if ("Network is unreachable".equals(e.getLocalizedMessage())) {

                    // Dialogs must be shown on the UI thread
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(VerPDF.this)
                                    .setTitle("Sin Internet")
                                    .setMessage("Se muestra el último resultado obtenido.\nVerifique su conexión a internet e inténtelo nuevamente")

                                    .setIcon(android.R.drawable.ic_dialog_alert)
                                    .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            dialog.dismiss();
                                        }
                                    }).show();
                        }
                    });
                }
                e.printStackTrace();
            }

            // Returning null lets onPostExecute hide the progress bar and show the file.
            return null;
        }
    }

}
