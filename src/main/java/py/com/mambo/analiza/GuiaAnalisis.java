/*
 * Shows a searchable list of rows from the analisis table and, in the background, replaces the
 * local database with a copy downloaded from the server. onCreate fills the list at once with an
 * empty filter, refills it on every change of the search text, and starts downloadDbTask. The task
 * saves the download to a private temp_db.sqlite file, and its onPostExecute calls
 * copyServerDatabase, which writes that file over the database path and reloads the list with the
 * current query. Each exit path cancels the task, and AsyncTask then skips onPostExecute, so the
 * copy only runs while the screen is still open and the download finished without error.
 */
package py.com.mambo.analiza;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.SearchView;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Map;

import org.apache.http.util.ByteArrayBuffer;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class GuiaAnalisis extends AppCompatActivity {

    Ctx ctx;
    SearchView searchView;
    /**
     * Kept so that leaving the screen can cancel the download before it reaches
     * copyServerDatabase.
     */
    AsyncTask<String, Integer, String> downloadTask;

    static final String TAG="UPDATEDB";

    /**
     * Column name passed to StickyAdapter for grouping headers; the query itself filters on nombre
     * and preparacion.
     */
    String indexField="nombre";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_guia_analisis);
        ctx = CtxSingleton.getInstance().ctx;
        searchView = (SearchView) findViewById(R.id.searchView);
        loadList("");

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }
            @Override
            public boolean onQueryTextChange(String newText) {
                // Runs a new query for every keystroke; returning false leaves the default
                // SearchView handling in place.
                loadList(newText);
                return false;
            }
        });

        downloadTask = new downloadDbTask().execute("");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Cancelling makes AsyncTask call onCancelled instead of onPostExecute, so the database is
        // not overwritten after the user has left.
        downloadTask.cancel(true);
    }

    public void goBack(View view){
        downloadTask.cancel(true);
        finish();
    }

    public void goHome(View view){
        downloadTask.cancel(true);
        Intent k = new Intent(getApplicationContext(), MainActivity.class);
        k.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(k);
        finish();
    }

    void loadList(String filterText){
        // sqlEscapeString quotes the pattern and doubles any single quote, e.g. filter "ab"
        // becomes '%ab%'. An empty filter gives '%%', which matches every row whose nombre or
        // preparacion is not null.
        String search= DatabaseUtils.sqlEscapeString("%"+filterText+"%");
        String searchClause=" nombre like "+search+" or preparacion like "+search +" ";
        String query ="select * from analisis where ("+ searchClause +") ";

        Log.d("query", query);
        StickyListHeadersListView listView = (StickyListHeadersListView) findViewById(R.id.list);
        ArrayList<Map<String, String>> data = ctx.queryListPrincipal(query);
        // A new adapter is built on every call, so the list always shows only the latest query's
        // rows.
        listView.setAdapter(new StickyAdapter(this, data, indexField, "guia", null ));
    }


    public void copyServerDatabase(){
        // The open database is closed first so the file at DB_PATH + DB_NAME can be replaced while
        // nothing holds it.
        ctx.closeDB();

        InputStream inputFileStream = null;
        OutputStream outputFileStream = null;


        try {

            inputFileStream =  openFileInput("temp_db.sqlite");

            //open the db file as the output stream
            String outFileName = DBHandler.DB_PATH + DBHandler.DB_NAME;
            outputFileStream = new FileOutputStream(outFileName);

            //transfer bytes to the outputfile
            this.copyFile(outputFileStream,inputFileStream);

        } catch (Exception iex) {
            // Covers a missing temp file and write errors alike; the method still goes on to
            // reload the list from whatever is at the database path.
            Log.e(TAG, "Server Database was not found - did it download correctly?", iex);
        }finally {

            try {
                //close the streams
                if (outputFileStream != null) {
                    outputFileStream.close();
                }

                if(inputFileStream != null){
                    inputFileStream.close();
                }

            } catch (IOException iox) {
                Log.e(TAG, "failed to close databases");
            }
        }
        Log.d("COPIA DB", "Terminó de copiar, loadList now()");
        // Reapplies the text the user has typed so far, so the refreshed data keeps the same
        // filter.
        loadList(searchView.getQuery().toString());
    }

    /**
     * Copies in 1024-byte chunks until read returns -1 at end of stream. It flushes but does not
     * close either stream; the caller closes both.
     */
    public void copyFile(OutputStream myOutput,InputStream myInput) throws IOException{
        byte[] buffer = new byte[1024];
        int length;
        while ((length = myInput.read(buffer))>0){
            myOutput.write(buffer, 0, length);
        }
        myOutput.flush();
    }


    private class downloadDbTask extends AsyncTask<String, Integer, String> {

        /**
         * Holds the last byte read, or -1 once the stream is exhausted.
         */
        int readByte=0;
        @Override
        protected void onPreExecute(){
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... arg0) {

            try{
                URL url = new URL(ctx.serverUrl + "/database/db.sqlite");


                URLConnection ucon = url.openConnection();
                //Define InputStreams to read from the URLConnection.
                ucon.getContentLength();
                InputStream inputStream = ucon.getInputStream();
                BufferedInputStream bis = new BufferedInputStream(inputStream);

                //Read bytes to the Buffer until there is nothing more to read(-1).
                ByteArrayBuffer baf = new ByteArrayBuffer(50);
                try {
                    while ((readByte = bis.read()) != -1) {
                        baf.append((byte) readByte);
                    }
                } finally {
                    bis.close();
                }


                // The download goes to a separate private file first, so a failed transfer never
                // touches the live database.
                FileOutputStream outputFileStream = openFileOutput("temp_db.sqlite", MODE_PRIVATE);
                try {
                    outputFileStream.write(baf.toByteArray());
                } finally {
                    outputFileStream.close();
                }

            } catch (IOException e) {
                Log.e(TAG, "downloadDatabase Error: ", e);
                // Cancelling here means onPostExecute will not run, so copyServerDatabase is
                // skipped when the download fails.
                cancel(true);
            } catch (NullPointerException e){
                Log.e(TAG, "downloadDatabase Error: ", e);
                cancel(true);
            } catch (Exception e){
                Log.e(TAG, "downloadDatabase Error: ", e);
                cancel(true);
            }

            return "listo";
        }
        @Override
        protected void onProgressUpdate(Integer... progress) {
            super.onProgressUpdate(progress);
            Log.d("progressUpdate", ""+progress[0]);
        }
        @Override
        protected void onPostExecute(String result){
            super.onPostExecute(result);
            // Runs on the UI thread, so the copy and the list reload happen there once the
            // download succeeds.
            copyServerDatabase();
        }
    }


}
