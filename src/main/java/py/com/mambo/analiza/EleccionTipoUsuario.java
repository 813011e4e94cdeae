/*
 * Routes the user by stored preference keys: a saved paciente opens the family group list, and a
 * saved medico opens the doctor's patient list. With neither key it shows the two identification
 * choices.
 */
package py.com.mambo.analiza;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Asks whether the user is a patient or a doctor. A stored session goes straight to its list.
 */
public class EleccionTipoUsuario extends AppCompatActivity {
    Ctx ctx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ctx = CtxSingleton.getInstance().ctx;
        // paciente is checked first, so if both keys exist the patient path wins. finish removes
        // this screen so back does not return to it, and the layout is set only when no session is
        // stored.
        if (ctx.preferences.contains("paciente")) {
            startActivity(new Intent(getApplicationContext(), GrupoFamiliar.class));
            finish();
        } else if (ctx.preferences.contains("medico")) {
            startActivity(new Intent(getApplicationContext(), DoctorPacientes.class));
            finish();
        } else {
            setContentView(R.layout.activity_eleccion_tipo_usuario);
        }
    }

    public void goIdentificacionPaciente(View view) {
        startActivity(new Intent(getApplicationContext(), IdentificacionPaciente.class));
    }

    public void goIdentificacionMedico(View view) {
        startActivity(new Intent(getApplicationContext(), IdentificacionMedico.class));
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
