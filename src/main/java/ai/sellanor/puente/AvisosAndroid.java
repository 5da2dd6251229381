/*
 * Schedules local agenda reminders with a single AlarmManager alarm and posts them as
 * notifications. State is kept in the "sellanor-avisos" SharedPreferences: the active flag,
 * language, a random sello, a JSON array of reminder times ("tiempos"), the daily help hour
 * ("ayuda") and its next trigger time ("dia"). procesar, called from the plugin, checks the call
 * on the main thread, creates the channel, saves state and calls programar. programar cancels the
 * alarm, drops past times and sets one alarm for whichever comes first, the earliest remaining
 * time or the next help time. When that alarm, or another broadcast, reaches onReceive, programar
 * runs again and posts the reminders that are due. A tap on one opens the app, where toque checks
 * the sello before raising an event.
 */
package ai.sellanor.puente;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;

/**
 * Programa con AlarmManager los avisos locales de la agenda y los publica
 * como notificaciones.
 */
public final class AvisosAndroid extends BroadcastReceiver {
    private static final String CANAL = "sellanor.agenda";
    private static final String ALARMA = "ai.sellanor.app.AGENDA";
    private static final String ABRIR = "ai.sellanor.app.ABRIR_AGENDA";
    /**
     * Two years in milliseconds, 63,072,000,000. Reminder times further ahead than this are
     * dropped.
     */
    private static final long MAX = 2L * 365L * 24L * 60L * 60L * 1000L;
    /**
     * Request code of the alarm and base of notification ids, which are BASE plus the index in
     * TIPOS. For example, "terminada" gets 61412.
     */
    private static final int BASE = 61410;
    /**
     * The order matters: the index picks both the notification text and the notification id.
     */
    private static final List<String> TIPOS = Arrays.asList("pendiente", "ayuda", "terminada", "prueba");

    private static SharedPreferences datos(Context contexto) {
        return contexto.getSharedPreferences("sellanor-avisos", Context.MODE_PRIVATE);
    }

    /**
     * The same request code, component and action are used every time, so cancel and set in
     * programar refer to the same single alarm.
     */
    private static PendingIntent alarma(Context contexto) {
        Intent espera = new Intent(contexto, AvisosAndroid.class).setAction(ALARMA);
        return PendingIntent.getBroadcast(
            contexto,
            BASE,
            espera,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
    }

    private static boolean permitido(Context contexto) {
        // Before API 33 there is no runtime notification permission, so it counts as granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
            || contexto.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Also requires the channel to exist, so this is false until procesar has created it.
     */
    private static boolean activo(Context contexto) {
        NotificationManager manager = contexto.getSystemService(NotificationManager.class);
        NotificationChannel canal = manager.getNotificationChannel(CANAL);
        return permitido(contexto)
            && manager.areNotificationsEnabled()
            && canal != null
            && canal.getImportance() != NotificationManager.IMPORTANCE_NONE;
    }

    /**
     * Returns the next epoch time at which the local clock shows hora: today if that is still
     * ahead, otherwise tomorrow. For example, "09:00" at 10:30 gives tomorrow 09:00, and an exact
     * match also moves to tomorrow. An empty hour means no help reminder, returned as
     * Long.MAX_VALUE.
     */
    private static long siguiente(String hora, long ahora) {
        if (hora.isEmpty()) return Long.MAX_VALUE;
        ZoneId zona = ZoneId.systemDefault();
        LocalTime momento = LocalTime.parse(hora);
        LocalDate dia = Instant.ofEpochMilli(ahora).atZone(zona).toLocalDate();
        long hoy = dia.atTime(momento).atZone(zona).toInstant().toEpochMilli();
        if (hoy > ahora) return hoy;
        return dia.plusDays(1).atTime(momento).atZone(zona).toInstant().toEpochMilli();
    }

    /**
     * Posts the notice for tipo in the saved language under id BASE plus its index, which replaces
     * an earlier notice of the same type, and returns that id.
     */
    private static int emitir(Context contexto, String tipo) {
        SharedPreferences datos = datos(contexto);
        boolean en = datos.getBoolean("en", false);
        int posicion = TIPOS.indexOf(tipo);
        String[] textos = en
            ? new String[]{
                "You have a reminder in your agenda.",
                "Need a hand today?",
                "Your reply is ready.",
                "Test notification received."
            }
            : new String[]{
                "Tienes un pendiente en la agenda.",
                "¿Necesitas ayuda con algo hoy?",
                "Tu respuesta está lista.",
                "Aviso de prueba recibido."
            };
        Intent lanzar = contexto.getPackageManager().getLaunchIntentForPackage(contexto.getPackageName());
        // An unknown type or a missing launch intent throws. Callers catch it.
        if (lanzar == null || posicion < 0) throw new IllegalStateException();

        lanzar.setAction(ABRIR)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP)
            .putExtra("tipo", tipo)
            .putExtra("sello", datos.getString("sello", ""));
        int id = BASE + posicion;
        // Each type has its own request code, so FLAG_UPDATE_CURRENT only replaces the extras of a
        // tap intent of the same type.
        PendingIntent apertura = PendingIntent.getActivity(
            contexto,
            id,
            lanzar,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        Notification aviso = new Notification.Builder(contexto, CANAL)
            .setSmallIcon(R.drawable.sellanor_aviso)
            .setVisibility(Notification.VISIBILITY_PRIVATE)
            .setContentTitle("SELLANOR")
            .setContentText(textos[posicion])
            .setContentIntent(apertura)
            .setAutoCancel(true)
            .setCategory(Notification.CATEGORY_REMINDER)
            .build();
        contexto.getSystemService(NotificationManager.class).notify(id, aviso);
        return id;
    }

    static void toque(SellanorPuentePlugin plugin, Intent intent) {
        if (intent == null || !ABRIR.equals(intent.getAction())) return;
        String sello = datos(plugin.getContext()).getString("sello", "");
        String tipo = intent.getStringExtra("tipo");
        // Taps are ignored when no sello is saved (disabling clears it), when the sello differs or
        // when the type is unknown.
        if (sello.isEmpty() || !sello.equals(intent.getStringExtra("sello")) || !TIPOS.contains(tipo)) return;

        // Removing the sello means the same Intent raises no second event if it is handled again.
        intent.removeExtra("sello");
        JSObject evento = new JSObject();
        evento.put("tipo", tipo);
        plugin.eventoAviso("abrirAgenda", evento);
    }

    /**
     * avisarYa posts the notices that are due. cambioHora recomputes the help time without
     * announcing it.
     */
    private static void programar(Context contexto, boolean avisarYa, boolean cambioHora) {
        SharedPreferences datos = datos(contexto);
        AlarmManager alarmas = contexto.getSystemService(AlarmManager.class);
        PendingIntent llamada = alarma(contexto);
        // Cancelling first means that an early return for inactive or blocked notices leaves no
        // alarm set.
        alarmas.cancel(llamada);

        if (!datos.getBoolean("activo", false) || !activo(contexto)) return;

        long ahora = System.currentTimeMillis();
        JSONArray entrada;
        try {
            entrada = new JSONArray(datos.getString("tiempos", "[]"));
        } catch (Exception ignorado) {
            // Unreadable saved times are treated as none.
            entrada = new JSONArray();
        }

        JSONArray guardar = new JSONArray();
        boolean pendienteVisible = false;
        long proximo = Long.MAX_VALUE;
        // Future times are kept. A time within the past 24 hours marks one pending notice and is
        // dropped, so it is shown only once. Older times are dropped silently.
        for (int i = 0; i < entrada.length(); i++) {
            long cuando = entrada.optLong(i);
            if (cuando > ahora) {
                guardar.put(cuando);
                proximo = Math.min(proximo, cuando);
            } else if (cuando > ahora - 24L * 60L * 60L * 1000L) {
                pendienteVisible = true;
            }
        }

        String hora = datos.getString("ayuda", "");
        long guardadoAyuda = datos.getLong("dia", Long.MAX_VALUE);
        // The help notice is due only when a saved trigger time has passed and the clock did not
        // just change. The default Long.MAX_VALUE is never due.
        boolean avisoAyuda = !hora.isEmpty() && guardadoAyuda <= ahora && !cambioHora;
        // For example, with a trigger of 09:00 today and the alarm firing at 09:00:01, the notice
        // is due and dia moves to tomorrow at 09:00.
        long ayuda = cambioHora || guardadoAyuda <= ahora ? siguiente(hora, ahora) : guardadoAyuda;

        datos.edit().putLong("dia", ayuda).putString("tiempos", guardar.toString()).apply();
        proximo = Math.min(proximo, ayuda);
        // When nothing is left to schedule, the alarm stays cancelled.
        if (proximo != Long.MAX_VALUE) {
            // This alarm can fire while the device is idle, though the system may delay it.
            alarmas.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, proximo, llamada);
        }

        // Several past times collapse into a single pending notice.
        if (avisarYa && pendienteVisible) {
            emitir(contexto, "pendiente");
        }
        if (avisarYa && avisoAyuda) {
            emitir(contexto, "ayuda");
        }
    }

    /**
     * Any action other than a time or time zone change is treated like the alarm itself.
     */
    @Override public void onReceive(Context context, Intent intent) {
        try {
            String accion = intent.getAction();
            programar(
                context,
                true,
                Intent.ACTION_TIMEZONE_CHANGED.equals(accion) || Intent.ACTION_TIME_CHANGED.equals(accion)
            );
        } catch (RuntimeException ignorado) {
            // Un fallo al reprogramar no debe terminar el receptor.
        }
    }

    /**
     * All work runs on the main looper. despuesDePermiso stops a second permission request for the
     * same call.
     */
    static void procesar(SellanorPuentePlugin plugin, PluginCall call, boolean despuesDePermiso) {
        Context aplicacion = plugin.getContext().getApplicationContext();
        Handler principal = new Handler(Looper.getMainLooper());
        // Todo el trabajo con NotificationManager se serializa en el hilo principal.
        principal.post(() -> {
            try {
                SharedPreferences datos = datos(aplicacion);
                NotificationManager manager = aplicacion.getSystemService(NotificationManager.class);
                boolean activar = Boolean.TRUE.equals(call.getBoolean("activar", false));
                boolean prueba = Boolean.TRUE.equals(call.getBoolean("prueba", false));
                boolean terminada = Boolean.TRUE.equals(call.getBoolean("terminada", false));
                boolean en = "en".equals(call.getString("idioma"));

                // With all three flags false, everything is disabled: clearing the preferences
                // also removes the sello, so taps on old notices are rejected by toque, and every
                // type's posted notice is removed.
                if (!activar && !prueba && !terminada) {
                    datos.edit().clear().apply();
                    programar(aplicacion, false, false);
                    for (int i = 0; i < TIPOS.size(); i++) manager.cancel(BASE + i);
                    call.resolve();
                    return;
                }

                // The call is handed to plugin.pedirPermisoAvisos and this run stops.
                if (activar && !despuesDePermiso && !permitido(aplicacion)) {
                    plugin.pedirPermisoAvisos(call);
                    return;
                }

                NotificationChannel canal = new NotificationChannel(
                    CANAL,
                    en ? "Agenda and alerts" : "Agenda y avisos",
                    NotificationManager.IMPORTANCE_DEFAULT
                );
                // The channel is created on every run, before activo needs it, with a name in the
                // requested language.
                manager.createNotificationChannel(canal);
                if (!activo(aplicacion)) {
                    call.reject("permiso", "PERMISO");
                    return;
                }

                if (activar) {
                    String ayuda = call.getString("ayuda", "");
                    JSONArray origen = call.getArray("pendientes");
                    JSONArray tiempos = new JSONArray();
                    // pendientes is required, with at most 60 entries, and ayuda must be empty or
                    // a 24-hour HH:MM value. For example, "07:30" passes, while "7:30" and "24:00"
                    // fail.
                    if (
                        origen == null
                            || origen.length() > 60
                            || (!ayuda.isEmpty() && !ayuda.matches("(?:[01][0-9]|2[0-3]):[0-5][0-9]"))
                    ) {
                        call.reject("datos");
                        return;
                    }

                    long ahora = System.currentTimeMillis();
                    for (int i = 0; i < origen.length(); i++) {
                        // An entry without a numeric cuando throws JSONException, which the outer
                        // catch turns into the rejection "avisos".
                        long cuando = origen.getJSONObject(i).getLong("cuando");
                        if (cuando > ahora && cuando <= ahora + MAX) tiempos.put(cuando);
                    }

                    // When syncing an already active setup, stored times are dropped unless
                    // recordar is set, a changed hour drops dia and ayuda, and programar announces
                    // whatever is due before the new values are written below.
                    if (Boolean.TRUE.equals(call.getBoolean("sincronizando", false)) && datos.getBoolean("activo", false)) {
                        boolean recordar = Boolean.TRUE.equals(call.getBoolean("recordar", false));
                        SharedPreferences.Editor cambios = datos.edit();
                        if (!recordar) cambios.remove("tiempos");
                        if (!ayuda.equals(datos.getString("ayuda", ""))) cambios.remove("dia").remove("ayuda");
                        cambios.apply();
                        programar(aplicacion, true, false);
                    }

                    datos.edit()
                        .putBoolean("activo", true)
                        .putBoolean("en", en)
                        .putString("sello", datos.getString("sello", UUID.randomUUID().toString()))
                        .putString("tiempos", tiempos.toString())
                        .putString("ayuda", ayuda)
                        .putLong("dia", siguiente(ayuda, ahora))
                        .apply();
                    programar(aplicacion, true, false);
                } else if (!datos.getBoolean("activo", false)) {
                    call.reject("permiso", "PERMISO");
                    return;
                }

                if (prueba) {
                    String pruebaId = call.getString("pruebaId", "");
                    // Requires exactly 32 lowercase hexadecimal characters.
                    if (!pruebaId.matches("[0-9a-f]{32}")) {
                        call.reject("datos");
                        return;
                    }
                    // Removing the old test notice first means the check below cannot find a stale
                    // one.
                    manager.cancel(BASE + 3);
                    int notificacion = emitir(aplicacion, "prueba");
                    // After 600 ms, pruebaRecibida is sent only if the new id is among the active
                    // notifications. Otherwise no event is sent.
                    principal.postDelayed(() -> {
                        try {
                            StatusBarNotification[] activas = manager.getActiveNotifications();
                            for (StatusBarNotification aviso : activas) {
                                if (aviso.getId() == notificacion) {
                                    JSObject evento = new JSObject();
                                    evento.put("id", pruebaId);
                                    plugin.eventoAviso("pruebaRecibida", evento);
                                    return;
                                }
                            }
                        } catch (RuntimeException ignorado) {
                            // Leer la bandeja es mejor esfuerzo.
                        }
                    }, 600);
                } else if (terminada) {
                    emitir(aplicacion, "terminada");
                }
                call.resolve();
            } catch (Exception ignorado) {
                call.reject("avisos");
            }
        });
    }
}
