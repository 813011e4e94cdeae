/*
 * Shows every row of the local pacientes table in a sticky-header list grouped by the nombre
 * field. The adapter is rebuilt on each resume, so rows added elsewhere appear on return. Back
 * finishes, and home restarts the main menu as a new task.
 */
package py.com.mambo.analiza;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Lists the doctor's patients from the local pacientes table. A click opens the patient's orders.
 */
public class DoctorPacientes extends AppCompatActivity {
    Ctx ctx;
    String indexField = "nombre";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_doctor_pacientes);
        ctx = CtxSingleton.getInstance().ctx;
    }

    @Override
    protected void onResume() {
        super.onResume();
        StickyListHeadersListView listView = (StickyListHeadersListView) findViewById(R.id.list);
        // Built in onResume rather than onCreate, so the list is reread each time the screen comes
        // back; no request queue is passed to the adapter.
        listView.setAdapter(new StickyAdapter(this, ctx.queryList("select * from pacientes"), indexField, "paciente", null));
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
