/*
 * Builds the family list from every local pacientes row plus one extra entry, made from the
 * patient JSON saved under the paciente preference, and shows them grouped by nombre. The list is
 * rebuilt on each resume, so a family member added through the identification screen appears on
 * return.
 */
package py.com.mambo.analiza;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Lists the stored patient and the family members of the local pacientes table. A click opens
 * the patient's orders.
 */
public class GrupoFamiliar extends AppCompatActivity {
    Ctx ctx;
    String indexField = "nombre";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_grupo_familiar);
        ctx = CtxSingleton.getInstance().ctx;
    }

    @Override
    protected void onResume() {
        super.onResume();
        loadList();
    }

    void loadList() {
        ArrayList<Map<String, String>> list = ctx.queryList("select * from pacientes");
        try {
            // A missing preference gives the empty string, whose parse throws JSONException. That
            // case, or a missing field, skips only the main entry, and the stored rows are still
            // shown.
            JSONObject paciente = new JSONObject(ctx.preferences.getString("paciente", ""));
            Map<String, String> principal = new HashMap<>();
            principal.put("paciente_id", paciente.getString("IDPaciente"));
            // The entry mirrors a pacientes row's columns: paciente_id, a display nombre of first
            // and last name joined by a space, and datos holding the whole JSON.
            principal.put("nombre", paciente.getString("Nombre") + " " + paciente.getString("Apellido"));
            principal.put("datos", paciente.toString());
            list.add(principal);
        } catch (JSONException e) {
            Log.d("grupo familiar", "sin paciente principal");
        }
        StickyListHeadersListView listView = (StickyListHeadersListView) findViewById(R.id.list);
        listView.setAdapter(new StickyAdapter(this, list, indexField, "paciente", null));
    }

    public void addFamiliar(View v) {
        Intent intent = new Intent(getApplicationContext(), IdentificacionPaciente.class);
        startActivity(intent);
    }

    public void goBack(View view) {
        finish();
    }

    public void goHome(View view) {
        Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
