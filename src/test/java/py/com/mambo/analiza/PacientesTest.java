package py.com.mambo.analiza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageButton;

import com.google.firebase.iid.FirebaseInstanceId;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PacientesTest extends PruebaBase {

    static final String ANA = "{\"IDPaciente\":\"101\",\"Nombre\":\"Ana\",\"Apellido\":\"Paz\"}";

    @Before
    public void conectarApp() {
        conectar();
    }

    private void ingresarCodigo(android.app.Activity pantalla, String codigo) {
        ((EditText) pantalla.findViewById(R.id.codigoEditText)).setText(codigo);
        pantalla.findViewById(R.id.ingresarButton).performClick();
    }

    private int cantidadPacientes() {
        return ctx.queryList("select * from pacientes").size();
    }

    @Test
    public void codigoVacioODesconocidoSeRechaza() {
        IdentificacionPaciente pantalla = abrir(IdentificacionPaciente.class);

        ingresarCodigo(pantalla, "");
        assertTrue(textoDialogo().contains("Favor ingresar el código"));
        pulsar(android.content.DialogInterface.BUTTON_NEUTRAL);

        ingresarCodigo(pantalla, "NOEXISTE");
        esperarDialogo("Código de paciente no encontrado");
        assertTrue(pantalla.findViewById(R.id.ingresarButton).isEnabled());
        assertFalse(ctx.preferences.contains("paciente"));
    }

    @Test
    public void pacienteSeIdentificaRegistraElTokenYVeSuGrupo() {
        IdentificacionPaciente pantalla = abrir(IdentificacionPaciente.class);

        ingresarCodigo(pantalla, "ANA123");
        esperarDialogo("Es usted Ana Paz?");
        pulsarSi();
        esperar(() -> pantalla.isFinishing());

        assertTrue(ctx.preferences.getString("paciente", "").contains("\"IDPaciente\":\"101\""));
        assertEquals("PACIENTE/101", servidor.dispositivos.get("uuid-prueba"));
        esperar(() -> servidor.tokens.containsKey("uuid-prueba"));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), servidor.tokens.get("uuid-prueba"));
        Intent grupo = siguiente(pantalla);
        assertEquals(GrupoFamiliar.class.getName(), grupo.getComponent().getClassName());
        assertEquals(Collections.singletonList("Ana Paz"), filas(abrir(GrupoFamiliar.class, grupo), R.id.list));
    }

    @Test
    public void familiarSeVinculaUnaSolaVez() {
        guardar("paciente", ANA);
        for (int vez = 0; vez < 2; vez++) {
            IdentificacionPaciente pantalla = abrir(IdentificacionPaciente.class);
            ingresarCodigo(pantalla, "LUIS456");
            esperarDialogo("Agregar a Luis Gómez?");
            pulsarSi();
            esperar(() -> pantalla.isFinishing());
            assertEquals(1, cantidadPacientes());
        }

        assertEquals(Collections.singletonList("102"), servidor.vinculaciones.get("101"));
        assertEquals(Arrays.asList("Ana Paz", "Luis Gómez"), filas(abrir(GrupoFamiliar.class), R.id.list));
    }

    @Test
    public void medicoSeIdentificaYVeSusPacientes() {
        IdentificacionMedico pantalla = abrir(IdentificacionMedico.class);

        ingresarCodigo(pantalla, "MED100");
        esperarDialogo("Es usted Carlos Vera?");
        pulsarSi();
        esperar(() -> pantalla.isFinishing());

        assertTrue(ctx.preferences.getString("medico", "").contains("\"IDMedico\":\"201\""));
        assertEquals("MEDICO/201", servidor.dispositivos.get("uuid-prueba"));
        Intent lista = siguiente(pantalla);
        assertEquals(DoctorPacientes.class.getName(), lista.getComponent().getClassName());
        assertEquals(Arrays.asList("Ana Paz", "Rosa Benítez"), filas(abrir(DoctorPacientes.class, lista), R.id.list));
    }

    @Test
    public void menuSincronizaYCierraLaSesion() {
        guardar("paciente", ANA);
        servidor.vinculaciones.put("101", Collections.singletonList("103"));

        MainActivity menu = abrir(MainActivity.class);
        esperar(() -> cantidadPacientes() == 1);
        assertEquals("Rosa Benítez", ctx.queryMap("select nombre from pacientes").get("nombre"));
        ImageButton salir = (ImageButton) menu.findViewById(R.id.exitImageButton);
        assertTrue(salir.isEnabled());

        salir.performClick();
        esperarDialogo("¿Desea cerrar sesión?");
        pulsarSi();
        esperar(() -> "Sesion cerrada".equals(ShadowToast.getTextOfLatestToast()));

        assertEquals(Collections.singletonList("PACIENTE/101"), servidor.sesionesCerradas);
        assertFalse(ctx.preferences.contains("paciente"));
        assertEquals(0, cantidadPacientes());
        assertFalse(salir.isEnabled());
    }

    @Test
    public void eleccionLlevaALaSesionGuardadaOALaIdentificacion() {
        EleccionTipoUsuario eleccion = abrir(EleccionTipoUsuario.class);
        eleccion.goIdentificacionMedico(null);
        assertEquals(IdentificacionMedico.class.getName(), siguiente(eleccion).getComponent().getClassName());

        guardar("medico", "{\"IDMedico\":\"201\",\"Nombre\":\"Carlos\",\"Apellido\":\"Vera\"}");
        eleccion = abrir(EleccionTipoUsuario.class);
        assertTrue(eleccion.isFinishing());
        assertEquals(DoctorPacientes.class.getName(), siguiente(eleccion).getComponent().getClassName());

        ctx.preferences.edit().clear().putString("paciente", ANA).commit();
        eleccion = abrir(EleccionTipoUsuario.class);
        assertEquals(GrupoFamiliar.class.getName(), siguiente(eleccion).getComponent().getClassName());
    }
}
