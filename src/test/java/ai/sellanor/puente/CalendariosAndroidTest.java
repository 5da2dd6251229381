/*
 * Tests the calendar calls of the bridge against calendars inserted through the content resolver:
 * listing, linking chosen calendars to an account name, saving an event with a reminder, reading
 * linked events and unlinking. Each Pagina is seeded with an owned primary calendar of type
 * com.google and a read-only local one. Listing and saving need the seal and a gesture, while
 * reading and unlinking pass with the gesture flag false. Failures come back as error codes.
 */
package ai.sellanor.puente;

import static ai.sellanor.app.Pagina.codigo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.sellanor.app.Pagina;
import android.Manifest;
import android.content.ContentValues;
import android.database.Cursor;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Reminders;
import com.getcapacitor.JSObject;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CalendariosAndroidTest {
    /**
     * Inserts one Calendars row under a fixed account name; acceso is a CAL_ACCESS level and
     * principal the IS_PRIMARY flag, 1 or 0.
     */
    private static void calendario(Pagina pagina, String nombre, String tipo, int acceso, int principal) {
        ContentValues valores = new ContentValues();
        valores.put(Calendars.ACCOUNT_NAME, "ana@example.com");
        valores.put(Calendars.ACCOUNT_TYPE, tipo);
        valores.put(Calendars.CALENDAR_DISPLAY_NAME, nombre);
        valores.put(Calendars.CALENDAR_ACCESS_LEVEL, acceso);
        valores.put(Calendars.IS_PRIMARY, principal);
        pagina.actividad.getContentResolver().insert(Calendars.CONTENT_URI, valores);
    }

    private static Pagina conCalendarios(boolean permiso) {
        Pagina pagina = new Pagina();
        // Read and write calendar permissions are granted together; without them the first call
        // has to prompt.
        if (permiso) {
            shadowOf(pagina.actividad.getApplication())
                .grantPermissions(Manifest.permission.READ_CALENDAR, Manifest.permission.WRITE_CALENDAR);
        }
        calendario(pagina, "Trabajo", "com.google", Calendars.CAL_ACCESS_OWNER, 1);
        calendario(pagina, "Festivos", "LOCAL", Calendars.CAL_ACCESS_READ, 0);
        return pagina;
    }

    @Test
    public void listaConectaGuardaLeeYDesconecta() throws Exception {
        Pagina pagina = conCalendarios(true);
        JSONArray calendarios = pagina.llamar("listarCalendarios", pagina.sellado(true))
            .getJSObject("data").getJSONArray("calendarios");
        // Both seeded calendars are listed with the com.google one first, shown with the account
        // label Google and marked as default.
        assertEquals(2, calendarios.length());
        String trabajo = calendarios.getJSONObject(0).getString("id");
        assertEquals("Google", calendarios.getJSONObject(0).getString("cuenta"));
        assertTrue(calendarios.getJSONObject(0).getBoolean("predeterminado"));

        JSObject conectar = pagina.sellado(true).put("cuenta", "ana").put("calendarios", new JSONArray().put(trabajo));
        assertTrue(pagina.llamar("conectarCalendarios", conectar).getBool("success"));

        long ahora = System.currentTimeMillis();
        // The title has spaces around it and reads back trimmed; start and end are one and two
        // hours ahead, and the 15-minute reminder must land in the Reminders table.
        JSObject evento = pagina.sellado(true).put("cuenta", "ana").put("calendario", trabajo)
            .put("titulo", " Cita con Luis ").put("inicio", ahora + 3_600_000L).put("fin", ahora + 7_200_000L).put("minutos", 15);
        String uid = pagina.llamar("guardarEvento", evento).getJSObject("data").getString("uid");
        try (Cursor aviso = pagina.actividad.getContentResolver().query(Reminders.CONTENT_URI, null, null, null, null)) {
            assertTrue(aviso.moveToFirst());
            assertEquals(15, aviso.getInt(aviso.getColumnIndexOrThrow(Reminders.MINUTES)));
        }

        JSObject leer = pagina.sellado(false).put("cuenta", "ana").put("conectados", true);
        JSONArray eventos = pagina.llamar("leerCalendario", leer).getJSObject("data").getJSONArray("eventos");
        assertEquals(1, eventos.length());
        assertEquals(uid, eventos.getJSONObject(0).getString("uid"));
        assertEquals("Cita con Luis", eventos.getJSONObject(0).getString("titulo"));

        assertTrue(pagina.llamar("desconectarCalendarios", pagina.sellado(false).put("cuenta", "ana")).getBool("success"));
        // Once unlinked, reading the same account fails with SIN_VINCULO.
        assertEquals("SIN_VINCULO", codigo(pagina.llamar("leerCalendario", leer)));
    }

    @Test
    public void sinGestoOConOtroSelloSeRechaza() throws Exception {
        Pagina pagina = conCalendarios(true);
        assertEquals("GESTO", codigo(pagina.llamar("listarCalendarios", pagina.sellado(false))));
        assertEquals("GESTO", codigo(pagina.llamar("guardarEvento", pagina.sellado(false))));
        // A wrong seal fails with ORIGEN even with a gesture, and so does the right seal once the
        // WebView is on another page.
        JSObject otroSello = new JSObject().put("_selloAgenda", "otro").put("_gestoAgenda", true);
        assertEquals("ORIGEN", codigo(pagina.llamar("listarCalendarios", otroSello)));
        pagina.webView.loadUrl("https://sellanor.ai/ajustes");
        assertEquals("ORIGEN", codigo(pagina.llamar("listarCalendarios", pagina.sellado(true))));
    }

    @Test
    public void sinPermisoPideUnaVezOcupadoMientrasEsperaYLuegoPermiso() throws Exception {
        Pagina pagina = conCalendarios(false);
        // The first call is sent without waiting; a second call made while its Android prompt is
        // open is turned away with OCUPADO.
        String primera = pagina.enviar("listarCalendarios", pagina.sellado(true));
        assertEquals("OCUPADO", codigo(pagina.llamar("listarCalendarios", pagina.sellado(true))));
        assertEquals(Manifest.permission.READ_CALENDAR,
            pagina.permisoPedido().requestedPermissions[0]);

        pagina.responderPermisos(false);
        assertEquals("PERMISO", codigo(pagina.respuesta(primera)));
        // After the refusal, a later call is also rejected with PERMISO.
        assertEquals("PERMISO", codigo(pagina.llamar("conectarCalendarios", pagina.sellado(true))));
    }

    @Test
    public void seleccionVinculoYDatosSeComprueban() throws Exception {
        Pagina pagina = conCalendarios(true);
        JSObject desconocido = pagina.sellado(true).put("cuenta", "ana")
            .put("calendarios", new JSONArray().put("0".repeat(64)));
        assertEquals("CALENDARIOS", codigo(pagina.llamar("conectarCalendarios", desconocido)));
        JSObject leer = pagina.sellado(false).put("cuenta", "ana").put("conectados", true);
        assertEquals("SIN_VINCULO", codigo(pagina.llamar("leerCalendario", leer)));
        long ahora = System.currentTimeMillis();
        // A title of only spaces is rejected as DATOS even with valid times.
        JSObject sinTitulo = pagina.sellado(true).put("titulo", "  ").put("inicio", ahora + 3_600_000L).put("fin", ahora + 7_200_000L);
        assertEquals("DATOS", codigo(pagina.llamar("guardarEvento", sinTitulo)));
    }
}
