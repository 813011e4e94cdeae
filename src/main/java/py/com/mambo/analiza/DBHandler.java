/*
 * Keeps two SQLite databases side by side. The main one is copied byte for byte from the packaged
 * asset into the app's database directory and then opened directly. The local one has three tables
 * that SQLiteOpenHelper creates and versions. The constructor must run first, because it fills
 * DB_PATH, which every copy, open and existence check builds its path from. The query helpers turn
 * each cursor row into a column-to-string map: the plain variants read mainDb, while the Local
 * variants and executeQuery use localDb.
 */
package py.com.mambo.analiza;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Two databases. The main one (table analisis, the analysis guide) ships as the asset DB_NAME and
 * is copied to DB_PATH + DB_NAME, where GuiaAnalisis later puts the downloaded db.sqlite. The
 * local one (pacientes, ordenes, resultados) is created by this helper.
 */
public class DBHandler extends SQLiteOpenHelper {

    /**
     * Empty until a constructor sets it; being static, every reader of DBHandler.DB_PATH sees the
     * path last set.
     */
    public static String DB_PATH = "";
    public static final String DB_NAME = "db.sqlite";
    static final String DB_LOCAL_NAME = "local.sqlite";
    static final int DB_LOCAL_VERSION = 1;

    private final Context context;
    /**
     * Opened by openDataBase rather than through the helper, so close() has to close it
     * separately.
     */
    private SQLiteDatabase mainDb;
    private SQLiteDatabase localDb;

    public DBHandler(Context context) {
        super(context, DB_LOCAL_NAME, null, DB_LOCAL_VERSION);
        this.context = context;
        // getDatabasePath gives the full file path; its parent plus a slash is the directory, so
        // DB_PATH + DB_NAME points back at that same file.
        DB_PATH = context.getDatabasePath(DB_NAME).getParent() + "/";
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("create table pacientes (id integer primary key autoincrement, paciente_id text, nombre text, datos text)");
        db.execSQL("create table ordenes (id integer primary key autoincrement, paciente_id text, CodOrden text, OrdenAnho text, datos text)");
        db.execSQL("create table resultados (id integer primary key autoincrement, CodOrden text, OrdenAnho text, datos text, path text)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change drops every local table and recreates it empty, so cached rows are
        // lost rather than migrated.
        db.execSQL("drop table if exists pacientes");
        db.execSQL("drop table if exists ordenes");
        db.execSQL("drop table if exists resultados");
        onCreate(db);
    }

    /** Copies the shipped main database unless a copy is already in place. */
    public void createDataBase() throws IOException {
        // Only existence is checked, so a file already in place, including a downloaded
        // replacement, is kept across starts.
        if (!new File(DB_PATH + DB_NAME).exists()) {
            copyDataBase();
        }
    }

    public void createDataBaseLocal() {
        getWritableDatabase();
    }

    public void forceCreateDataBase() {
        // The open state is noted so the main database can be closed while its file is
        // overwritten, then reopened only if it was open before.
        boolean estabaAbierta = mainIsOpen();
        if (estabaAbierta) {
            mainDb.close();
        }
        try {
            copyDataBase();
        } catch (IOException e) {
            // A failed copy is logged, and callers get no exception.
            Log.e("DBHandler", "No se pudo copiar la base principal", e);
        }
        if (estabaAbierta) {
            openDataBase();
        }
    }

    public void forceCreateDataBaseLocal() {
        // Passing the same version as old and new still runs the drop-and-create body, emptying
        // every local table.
        onUpgrade(getWritableDatabase(), DB_LOCAL_VERSION, DB_LOCAL_VERSION);
    }

    /** Copies the main database shipped in assets to DB_PATH + DB_NAME. */
    public void copyDataBase() throws IOException {
        new File(DB_PATH).mkdirs();
        InputStream input = context.getAssets().open(DB_NAME);
        OutputStream output = new FileOutputStream(DB_PATH + DB_NAME);
        byte[] buffer = new byte[1024];
        int length;
        // read returns -1 at end of stream, which ends the loop.
        while ((length = input.read(buffer)) > 0) {
            output.write(buffer, 0, length);
        }
        output.flush();
        output.close();
        input.close();
    }

    public void openDataBase() {
        if (!mainIsOpen()) {
            mainDb = SQLiteDatabase.openDatabase(DB_PATH + DB_NAME, null, SQLiteDatabase.OPEN_READWRITE);
        }
    }

    public void openDataBaseLocal() {
        localDb = getWritableDatabase();
    }

    public boolean mainIsOpen() {
        return mainDb != null && mainDb.isOpen();
    }

    public boolean localIsOpen() {
        return localDb != null && localDb.isOpen();
    }

    @Override
    public synchronized void close() {
        // super.close only closes the helper's local database, so the separately opened main one
        // is closed here first.
        if (mainIsOpen()) {
            mainDb.close();
        }
        super.close();
    }

    public ArrayList<Map<String, String>> queryList(String query, String... args) {
        return rows(mainDb, query, args);
    }

    public Map<String, String> querySingleton(String query, String... args) {
        return first(rows(mainDb, query, args));
    }

    public ArrayList<Map<String, String>> queryListLocal(String query, String... args) {
        return rows(localDb, query, args);
    }

    public Map<String, String> querySingletonLocal(String query, String... args) {
        return first(rows(localDb, query, args));
    }

    public void executeQuery(String query, Object... args) {
        localDb.execSQL(query, args);
    }

    private static Map<String, String> first(ArrayList<Map<String, String>> rows) {
        // No match gives an empty map, so a get on it returns null instead of throwing.
        return rows.isEmpty() ? new HashMap<String, String>() : rows.get(0);
    }

    private static ArrayList<Map<String, String>> rows(SQLiteDatabase db, String query, String[] args) {
        ArrayList<Map<String, String>> rows = new ArrayList<>();
        Cursor cursor = db.rawQuery(query, args);
        try {
            while (cursor.moveToNext()) {
                Map<String, String> row = new LinkedHashMap<>();
                for (int i = 0; i < cursor.getColumnCount(); i++) {
                    // Every column is read as text; the LinkedHashMap keeps columns in select
                    // order, so a row with id 3 and nombre X becomes {id=3, nombre=X}.
                    row.put(cursor.getColumnName(i), cursor.getString(i));
                }
                rows.add(row);
            }
        } finally {
            cursor.close();
        }
        return rows;
    }
}
