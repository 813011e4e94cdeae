/*
 * Looks up one analysis in the main database by the id extra, through the shared context, and
 * fills two text views with its name and preparation. Back just finishes; home restarts the main
 * menu as a fresh task.
 */
package py.com.mambo.analiza;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import java.util.Map;

/**
 * Shows the name and preparation of the analysis whose id comes in the "id" extra.
 */
public class Description extends AppCompatActivity {
    Ctx ctx;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_description);
        ctx = CtxSingleton.getInstance().ctx;
        // The query below reads the main database handle, so the connection is made first.
        ctx.connectDb();
        Map<String, String> analisis = ctx.db.querySingleton("select nombre, preparacion from analisis where id = ?",
                getIntent().getStringExtra("id"));
        ((TextView) findViewById(R.id.nombreTextView)).setText(analisis.get("nombre"));
        ((TextView) findViewById(R.id.preparacionTextView)).setText(analisis.get("preparacion"));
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
