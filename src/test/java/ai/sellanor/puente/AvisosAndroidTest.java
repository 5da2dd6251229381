/*
 * Exercises the avisosLocales bridge call, which schedules and posts local notifications, plus the
 * abrirAgenda and pruebaRecibida events. Tests build sealed options through activar, make the call
 * through Pagina, then inspect the shadow AlarmManager, the NotificationManager and the
 * sellanor-avisos preferences. The earliest pending time is held as one alarm; firing it posts the
 * reminder and moves the alarm to the next time.
 */
package ai.sellanor.puente;

import static ai.sellanor.app.Pagina.codigo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.sellanor.app.Pagina;
import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import com.getcapacitor.JSObject;
import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class AvisosAndroidTest {
    /**
     * A 32-character lowercase hex id; its uppercase copy is rejected, so the id check is
     * case-sensitive.
     */
    private static final String PRUEBA = "0123456789abcdef0123456789abcdef";

    private static Pagina conPermiso() {
        Pagina pagina = new Pagina();
        shadowOf(pagina.actividad.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        return pagina;
    }

    /**
     * Builds an enable request with the gesture flag set, one pendientes entry per
     * epoch-millisecond time and an empty ayuda text; callers add the prueba or terminada flags on
     * top.
     */
    private static JSObject activar(Pagina pagina, long... cuando) {
        JSONArray pendientes = new JSONArray();
        for (long tiempo : cuando) pendientes.put(new JSObject().put("cuando", tiempo));
        return pagina.sellado(true).put("activar", true).put("pendientes", pendientes).put("ayuda", "");
    }

    private static ShadowAlarmManager alarmas(Pagina pagina) {
        return shadowOf(pagina.actividad.getSystemService(AlarmManager.class));
    }

    private static ShadowNotificationManager avisos(Pagina pagina) {
        return shadowOf(pagina.actividad.getSystemService(NotificationManager.class));
    }

    private static String texto(Notification aviso) {
        return aviso.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void activarProgramaUnaAlarmaParaElMasTemprano() throws Exception {
        Pagina pagina = conPermiso();
        long ahora = System.currentTimeMillis();
        // The times are given out of order, two hours then one hour ahead; the single alarm is set
        // for the one-hour entry, so the app takes the minimum rather than the first.
        assertTrue(pagina.llamar("avisosLocales", activar(pagina, ahora + 7_200_000L, ahora + 3_600_000L)).getBool("success"));
        assertEquals(1, alarmas(pagina).getScheduledAlarms().size());
        assertEquals(ahora + 3_600_000L, alarmas(pagina).peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void laAlarmaYElCambioDeHoraPublicanElPendienteVencido() throws Exception {
        Pagina pagina = conPermiso();
        long ahora = System.currentTimeMillis();
        pagina.llamar("avisosLocales", activar(pagina, ahora + 1_000L, ahora + 7_200_000L));
        // The app reads the machine's clock, so the first time is let pass for real.
        Thread.sleep(Math.max(0, ahora + 1_100L - System.currentTimeMillis()));
        alarmas(pagina).fireAlarm(alarmas(pagina).peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();

        // The due reminder appears under id 61410 on channel sellanor.agenda, and the next alarm
        // moves to the two-hour entry.
        Notification aviso = avisos(pagina).getNotification(61410);
        assertEquals("sellanor.agenda", aviso.getChannelId());
        assertEquals(R.drawable.sellanor_aviso, aviso.getSmallIcon().getResId());
        assertEquals("Tienes un pendiente en la agenda.", texto(aviso));
        assertEquals(ahora + 7_200_000L, alarmas(pagina).peekNextScheduledAlarm().triggerAtTime);

        // After that alarm is cancelled by hand, a time zone change broadcast alone must set it
        // again at the same time.
        pagina.actividad.getSystemService(AlarmManager.class).cancel(alarmas(pagina).peekNextScheduledAlarm().operation);
        pagina.actividad.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ahora + 7_200_000L, alarmas(pagina).peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void laPruebaSePublicaYAvisaPruebaRecibida() throws Exception {
        Pagina pagina = conPermiso();
        JSObject prueba = activar(pagina).put("prueba", true).put("pruebaId", PRUEBA).put("idioma", "en");
        assertTrue(pagina.llamar("avisosLocales", prueba).getBool("success"));
        assertEquals("Test notification received.", texto(avisos(pagina).getNotification(61413)));
        // A listener added after the test notice was posted still receives pruebaRecibida with the
        // test id.
        JSObject evento = pagina.respuesta(pagina.enviar("addListener", new JSObject().put("eventName", "pruebaRecibida")));
        assertEquals(PRUEBA, evento.getJSObject("data").getString("id"));
    }

    @Test
    public void unaPruebaConIdMaloSeRechazaSinPublicar() throws Exception {
        Pagina pagina = conPermiso();
        JSObject prueba = activar(pagina).put("prueba", true).put("pruebaId", PRUEBA.toUpperCase());
        // The error message is datos, and no test notice is posted under id 61413.
        assertEquals("datos", pagina.llamar("avisosLocales", prueba).getJSObject("error").getString("message"));
        assertNull(avisos(pagina).getNotification(61413));
    }

    @Test
    public void terminadaPublicaYDesactivarLoBorraTodo() throws Exception {
        Pagina pagina = conPermiso();
        long ahora = System.currentTimeMillis();
        pagina.llamar("avisosLocales", activar(pagina, ahora + 3_600_000L).put("terminada", true));
        assertEquals("Tu respuesta está lista.", texto(avisos(pagina).getNotification(61412)));

        // A call with only the seal and no activar flag turns everything off: no notifications, no
        // alarms and no stored preferences remain.
        assertTrue(pagina.llamar("avisosLocales", pagina.sellado(false)).getBool("success"));
        assertEquals(0, avisos(pagina).size());
        assertTrue(alarmas(pagina).getScheduledAlarms().isEmpty());
        assertTrue(pagina.actividad.getSharedPreferences("sellanor-avisos", 0).getAll().isEmpty());
    }

    @Test
    public void sinPermisoLoPideUnaVezYLuegoRechaza() throws Exception {
        Pagina pagina = new Pagina();
        // Without a gesture the call fails with GESTO before any prompt; with one, the app opens
        // the POST_NOTIFICATIONS prompt and answers the pending call with PERMISO once it is
        // refused.
        assertEquals("GESTO", codigo(pagina.llamar("avisosLocales", activar(pagina).put("_gestoAgenda", false))));
        String pedido = pagina.enviar("avisosLocales", activar(pagina));
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
            pagina.permisoPedido().requestedPermissions[0]);
        pagina.responderPermisos(false);
        assertEquals("PERMISO", codigo(pagina.respuesta(pedido)));
    }

    @Test
    public void tocarUnAvisoAbreLaAppYAvisaAbrirAgenda() throws Exception {
        Pagina pagina = conPermiso();
        pagina.llamar("avisosLocales", activar(pagina).put("terminada", true));
        Intent toque = shadowOf(avisos(pagina).getNotification(61412).contentIntent).getSavedIntent();
        assertEquals("ai.sellanor.app.MainActivity", toque.getComponent().getClassName());

        String escucha = pagina.enviar("addListener", new JSObject().put("eventName", "abrirAgenda"));
        // An intent whose sello extra differs is ignored and the listener gets nothing; the
        // unchanged intent then delivers abrirAgenda with tipo terminada.
        pagina.controlador.newIntent(new Intent(toque).putExtra("sello", "otro"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(String.valueOf(shadowOf(pagina.webView).getLastEvaluatedJavascript()).contains(escucha));
        pagina.controlador.newIntent(new Intent(toque));
        assertEquals("terminada", pagina.respuesta(escucha).getJSObject("data").getString("tipo"));

        // Launching a fresh activity from the same intent also delivers the event, to a listener
        // added after launch.
        Pagina alArrancar = new Pagina(new Intent(toque));
        JSObject evento = alArrancar.respuesta(alArrancar.enviar("addListener", new JSObject().put("eventName", "abrirAgenda")));
        assertEquals("terminada", evento.getJSObject("data").getString("tipo"));
    }

}
