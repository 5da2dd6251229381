/*
 * Connects plugin calls to the Android calendar content provider: it lists visible readable
 * calendars, remembers one linked account with its chosen calendars, reads upcoming event
 * instances, and inserts events with an optional reminder. procesar dispatches on the call's
 * method name. Account, calendar and event identifiers leave this class only as SHA-256 hex
 * digests salted with a per-install random UUID, so provider row ids stay internal. disponibles()
 * re-queries the provider on every call and maps hashed ids to Calendario records. The stored
 * account hash and calendar set gate reading and choosing a write target, so reading needs an
 * earlier connect with the same account string.
 */
package ai.sellanor.puente;

import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Calendars;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Instances;
import android.provider.CalendarContract.Reminders;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;

final class CalendariosAndroid {
  /**
   * Carries a short machine code, such as SIN_VINCULO, CALENDARIOS, DATOS or CALENDARIO, next to
   * the user-facing message, so callers can branch on the kind of failure.
   */
  static final class Fallo extends Exception {
    final String codigo;
    Fallo(String codigo, String mensaje) { super(mensaje); this.codigo = codigo; }
  }

  /**
   * One day in milliseconds, used to widen the instance query window on both sides.
   */
  private static final long DIA = 86_400_000L;
  /**
   * Caps both the number of selected calendars and the number of events returned by one read.
   */
  private static final int MAXIMO = 500;
  private final ContentResolver proveedor;
  private final SharedPreferences preferencias;
  /**
   * Salt created once per install; if it is replaced, every hashed id changes and stored
   * selections stop matching available calendars.
   */
  private final String sal;
  private final ZoneId zona = ZoneId.systemDefault();
  /**
   * English fallback names are used only when the default locale language is exactly "en"; every
   * other language gets Spanish ones.
   */
  private final boolean ingles = "en".equals(Locale.getDefault().getLanguage());

  CalendariosAndroid(Context contexto) throws Fallo {
    proveedor = contexto.getContentResolver();
    preferencias = contexto.getSharedPreferences("ai.sellanor.agenda.calendarios.v1", Context.MODE_PRIVATE);
    String guardada = preferencias.getString("sal", null);
    // On first run the salt is generated and committed synchronously; if the commit fails the
    // constructor throws, so no instance works with an unsaved salt.
    if (guardada == null) {
      guardada = UUID.randomUUID().toString();
      guardar(preferencias.edit().putString("sal", guardada));
    }
    sal = guardada;
  }

  private static void guardar(SharedPreferences.Editor edicion) throws Fallo {
    // commit() writes synchronously and reports success, which turns a failed write into a Fallo
    // instead of silently losing state.
    if (!edicion.commit()) throw new Fallo("CALENDARIO", "No se pudo guardar la selección.");
  }

  /**
   * Hashes salt, "|" and the value, then writes each byte as two lowercase hex digits (0x3f gives
   * "3f"), always 64 characters; this is the format that conectarCalendarios checks with its
   * regex. Callers prefix values with "cuenta|", "calendario|" or "evento|" so different kinds
   * never share an input.
   */
  private String opaco(String valor) throws Exception {
    byte[] hash = MessageDigest.getInstance("SHA-256").digest((sal + "|" + valor).getBytes(StandardCharsets.UTF_8));
    StringBuilder salida = new StringBuilder(64);
    for (byte byteHash : hash) {
      salida.append(Character.forDigit((byteHash & 0xff) >>> 4, 16));
      salida.append(Character.forDigit(byteHash & 0x0f, 16));
    }
    return salida.toString();
  }

  private static Fallo sinVinculo() {
    return new Fallo("SIN_VINCULO", "Conecta los calendarios de tu cuenta.");
  }
  private static Fallo seleccionInvalida() {
    return new Fallo("CALENDARIOS", "Elige calendarios disponibles.");
  }

  private String identidad(PluginCall orden) throws Exception {
    String cuenta = orden.getString("cuenta", "");
    // The account must be non-blank and at most 256 UTF-8 bytes; only its salted hash is stored or
    // compared.
    if (cuenta.trim().isEmpty() || cuenta.getBytes(StandardCharsets.UTF_8).length > 256) {
      throw sinVinculo();
    }
    return opaco("cuenta|" + cuenta);
  }

  JSObject procesar(PluginCall orden) throws Exception {
    JSObject ok = new JSObject().put("ok", true);
    switch (orden.getMethodName()) {
      case "listarCalendarios":
        return new JSObject().put("calendarios", fichas(disponibles()));
      case "conectarCalendarios": {
        String cuenta = identidad(orden);
        JSONArray ids = orden.getArray("calendarios");
        // A selection must hold between 1 and 500 entries.
        if (ids == null || ids.length() == 0 || ids.length() > MAXIMO) {
          throw seleccionInvalida();
        }
        Set<String> elegidos = new LinkedHashSet<>();
        for (int i = 0; i < ids.length(); i += 1) {
          String id = ids.optString(i);
          // Each entry must look like an opaco output, and a duplicate rejects the whole request
          // rather than being dropped.
          if (!id.matches("[a-f0-9]{64}") || !elegidos.add(id)) {
            throw seleccionInvalida();
          }
        }
        // Every chosen id must exist right now; the account and set are then committed together,
        // replacing any earlier link.
        if (!disponibles().keySet().containsAll(elegidos)) {
          throw seleccionInvalida();
        }
        guardar(preferencias.edit()
            .putString("cuenta", cuenta)
            .putStringSet("calendarios", elegidos));
        return ok;
      }
      case "desconectarCalendarios":
        // Clearing happens only when the hashed account matches; any other account still gets ok
        // with nothing changed.
        if (identidad(orden).equals(preferencias.getString("cuenta", null))) {
          guardar(preferencias.edit().remove("cuenta").remove("calendarios"));
        }
        return ok;
      case "leerCalendario":
        if (!Boolean.TRUE.equals(orden.getBoolean("conectados"))) {
          throw sinVinculo();
        }
        String cuentaLeida = preferencias.getString("cuenta", null);
        if (cuentaLeida == null || !identidad(orden).equals(cuentaLeida)) {
          throw sinVinculo();
        }
        Set<String> guardados = preferencias.getStringSet("calendarios", Collections.emptySet());
        if (guardados.isEmpty() || guardados.size() > MAXIMO) {
          throw sinVinculo();
        }
        Map<String, Calendario> disponible = disponibles();
        // retainAll on the key view removes entries from the map itself. If a stored calendar has
        // vanished or become hidden, the size drops and the read fails rather than returning
        // partial data: 3 stored but only 2 available gives 2 != 3, hence CALENDARIOS.
        disponible.keySet().retainAll(guardados);
        if (disponible.size() != guardados.size()) {
          throw seleccionInvalida();
        }
        return leer(disponible);
      case "guardarEvento":
        return insertar(orden);
      default:
        throw new Fallo("DATOS", "Acción desconocida.");
    }
  }

  private static JSONArray fichas(Map<String, Calendario> disponibles) {
    JSONArray salida = new JSONArray();
    for (Calendario calendario : disponibles.values()) salida.put(calendario.ficha);
    return salida;
  }
  /**
   * Trims, returns the default for null or blank input, and cuts to the first longitud UTF-16
   * chars.
   */
  private static String texto(String valor, int longitud, String porDefecto) {
    String ajustado = valor == null ? "" : valor.trim();
    if (ajustado.isEmpty()) return porDefecto;
    return ajustado.length() > longitud ? ajustado.substring(0, longitud) : ajustado;
  }

  /**
   * Selects visible calendars with access level at least CAL_ACCESS_READ, ordered by _ID so map
   * order and fallback numbering stay stable between calls.
   */
  private Map<String, Calendario> disponibles() throws Exception {
    Map<String, Calendario> salida = new LinkedHashMap<>();
    String[] columnas = {
      Calendars._ID,
      Calendars.ACCOUNT_NAME,
      Calendars.ACCOUNT_TYPE,
      Calendars.CALENDAR_DISPLAY_NAME,
      Calendars.CALENDAR_ACCESS_LEVEL,
      Calendars.IS_PRIMARY,
    };
    String[] valores = {String.valueOf(Calendars.CAL_ACCESS_READ)};
    try (Cursor cursor = proveedor.query(Calendars.CONTENT_URI, columnas,
        Calendars.VISIBLE + "=1 AND " + Calendars.CALENDAR_ACCESS_LEVEL + ">=?",
        valores, Calendars._ID + " ASC")) {
      if (cursor == null) throw new Fallo("CALENDARIO", "No se pudo consultar el calendario.");
      while (cursor.moveToNext()) {
        long interno = cursor.getLong(0);
        String cuentaNombre = cursor.getString(1);
        String cuentaTipo = cursor.getString(2);
        // The hash covers the row id plus account type and name, so the same row id under another
        // account gives a different id.
        String id = opaco("calendario|" + interno + "|" + cuentaTipo + "|" + cuentaNombre);
        // The fallback is numbered by position: the third calendar read becomes "Calendar 3" or
        // "Calendario 3".
        String porDefecto = (ingles ? "Calendar " : "Calendario ") + (salida.size() + 1);
        String nombre = texto(cursor.getString(3), 120, porDefecto);
        // Names containing "@", equal to the account name, or made only of digits are replaced by
        // the numbered fallback, so account identifiers do not reach the returned ficha.
        if (nombre.contains("@") || nombre.equals(cuentaNombre) || nombre.matches("[0-9]+")) {
          nombre = porDefecto;
        }
        String cuenta = "com.google".equals(cuentaTipo) ? "Google"
            : "LOCAL".equals(cuentaTipo) ? "Local" : "Android";
        // Writable means access level at least CAL_ACCESS_CONTRIBUTOR; principal means IS_PRIMARY
        // is non-zero.
        salida.put(id, new Calendario(interno, id, nombre, cuenta,
            cursor.getInt(4) >= Calendars.CAL_ACCESS_CONTRIBUTOR,
            cursor.getInt(5) != 0));
      }
    }
    return salida;
  }

  /**
   * Takes the calendar date of the instant in origen and returns the start of that date in
   * destino; an all-day start at 00:00 UTC read in a UTC-5 zone becomes local midnight, 05:00 UTC,
   * keeping the same day.
   */
  private static long medianoche(long instante, ZoneId origen, ZoneId destino) {
    return Instant.ofEpochMilli(instante).atZone(origen).toLocalDate()
        .atStartOfDay(destino).toInstant().toEpochMilli();
  }

  /**
   * Stable for a given calendar, event and recurrence key, so the same instance gets the same uid
   * on every read while separate occurrences differ.
   */
  private String uid(Calendario calendario, long eventoId, String pautaLegado) throws Exception {
    return opaco("evento|" + calendario.id + "|" + eventoId + "|" + pautaLegado);
  }

  private JSObject leer(Map<String, Calendario> disponibles) throws Exception {
    long ahora = System.currentTimeMillis();
    // The end is 30 calendar days ahead in the local zone, so a daylight-saving change shifts it
    // by an hour instead of breaking the day boundary.
    long fin = Instant.ofEpochMilli(ahora).atZone(zona).plusDays(30)
        .toInstant().toEpochMilli();
    Uri.Builder consulta = Instances.CONTENT_URI.buildUpon();
    // The provider window is padded by a day on each side so all-day instances, stored at UTC
    // midnights, are not lost before local conversion; exact filtering happens later.
    ContentUris.appendId(consulta, ahora - DIA);
    ContentUris.appendId(consulta, fin + DIA);

    Map<Long, Calendario> porInterno = new HashMap<>();
    ArrayList<String> ids = new ArrayList<>();
    for (Calendario calendario : disponibles.values()) {
      porInterno.put(calendario.interno, calendario);
      ids.add(String.valueOf(calendario.interno));
    }
    // One placeholder per calendar; the list is never empty because leerCalendario has already
    // rejected an empty selection.
    String seleccion = Instances.CALENDAR_ID + " IN ("
        + String.join(",", Collections.nCopies(ids.size(), "?")) + ")";
    String[] columnas = {
      Instances.EVENT_ID,
      Instances.CALENDAR_ID,
      Instances.TITLE,
      Instances.BEGIN,
      Instances.END,
      Instances.ALL_DAY,
      Instances.RRULE,
      Instances.ORIGINAL_INSTANCE_TIME,
      Instances.STATUS,
      Instances.RDATE,
    };
    JSONArray salida = new JSONArray();
    boolean truncado = false;
    // El proveedor amplía las repeticiones en su propia capa; Java nunca desarrolla RRULE.
    try (Cursor cursor = proveedor.query(consulta.build(), columnas, seleccion,
        ids.toArray(new String[0]), Instances.BEGIN + " ASC")) {
      if (cursor == null) throw new Fallo("CALENDARIO", "No se pudieron leer las citas.");
      while (cursor.moveToNext()) {
        Calendario calendario = porInterno.get(cursor.getLong(1));
        if (calendario == null) continue;
        if (cursor.getInt(8) == Instances.STATUS_CANCELED) continue;
        long comienzo = cursor.getLong(3);
        long final_ = cursor.getLong(4);
        boolean diaCompleto = cursor.getInt(5) != 0;
        // Modified occurrences are keyed by their original instance time, recurring ones (RRULE or
        // RDATE) by the raw instance begin, and single events by "", which matches the uid
        // insertar returns.
        String clave = !cursor.isNull(7) ? String.valueOf(cursor.getLong(7))
            : (!cursor.isNull(6) || !cursor.isNull(9) ? String.valueOf(comienzo) : "");
        if (diaCompleto) {
          // Android guarda los días completos como medianoches UTC.
          comienzo = medianoche(comienzo, ZoneOffset.UTC, zona);
          final_ = medianoche(final_, ZoneOffset.UTC, zona);
        }
        // Keeps only instances that overlap the window from now to fin, dropping ended, later or
        // zero-length ones.
        if (comienzo <= 0 || final_ <= ahora || comienzo >= fin || final_ <= comienzo) continue;
        // Rows arrive sorted by begin, so the earliest 500 qualifying instances are kept and
        // truncado flags that at least one more existed.
        if (salida.length() == MAXIMO) { truncado = true; break; }
        // Tokens shaped like e-mail addresses in titles are replaced by an ellipsis.
        String titulo = texto(cursor.getString(2), 500, ingles ? "Event" : "Evento")
            .replaceAll("\\S+@\\S+", "…");
        salida.put(new JSObject()
            .put("uid", uid(calendario, cursor.getLong(0), clave))
            .put("titulo", titulo)
            .put("inicio", comienzo)
            .put("fin", final_)
            .put("diaCompleto", diaCompleto)
            .put("calendario", calendario.id));
      }
    }
    return new JSObject().put("calendarios", fichas(disponibles)).put("eventos", salida).put("truncado", truncado);
  }

  /**
   * Once an account is linked, a write needs the same account and an explicit calendario. An
   * explicit target must be writable and in the stored selection.
   */
  private Calendario destino(PluginCall orden) throws Exception {
    Map<String, Calendario> disponibles = disponibles();
    if (preferencias.contains("cuenta")) {
      if (!identidad(orden).equals(preferencias.getString("cuenta", null))) throw sinVinculo();
      if (!orden.getData().has("calendario")) throw seleccionInvalida();
    }
    if (orden.getData().has("calendario")) {
      Calendario elegido = disponibles.get(orden.getString("calendario"));
      if (elegido == null || !elegido.editable
          || !preferencias.getStringSet("calendarios", Collections.emptySet()).contains(elegido.id)) {
        throw seleccionInvalida();
      }
      return elegido;
    }
    Calendario primario = null;
    Calendario unico = null;
    int editables = 0;
    int principales = 0;
    for (Calendario calendario : disponibles.values()) {
      if (!calendario.editable) continue;
      editables += 1;
      unico = calendario;
      if (calendario.principal) { primario = calendario; principales += 1; }
    }
    // With no explicit target, a single writable calendar wins; otherwise a single primary
    // writable one. Two writable with one primary gives the primary; two with none or both primary
    // fails.
    if (editables == 1) return unico;
    if (principales == 1) return primario;
    throw seleccionInvalida();
  }

  private JSObject insertar(PluginCall orden) throws Exception {
    String titulo = orden.getString("titulo", "").trim();
    // A missing inicio or fin defaults to -1, which the validation below rejects.
    long inicio = orden.getData().optLong("inicio", -1);
    long fin = orden.getData().optLong("fin", -1);
    boolean diaCompleto = Boolean.TRUE.equals(orden.getBoolean("diaCompleto"));
    Integer minutos = orden.getInt("minutos");
    if (diaCompleto && inicio > 0 && fin > inicio && fin < 253_402_300_800_000L) {
      // Los días completos se guardan con fronteras de medianoche UTC.
      inicio = medianoche(inicio, zona, ZoneOffset.UTC);
      fin = medianoche(fin, zona, ZoneOffset.UTC);
    }
    if (titulo.isEmpty() || titulo.length() > 500 || inicio <= 0 || fin <= inicio
        || fin >= 253_402_300_800_000L
        || (minutos != null && (minutos < 0 || minutos > 525_600))) {
      throw new Fallo("DATOS", "Comprueba el título y las fechas.");
    }
    // The target is chosen only after the data passes validation, so bad input fails before any
    // calendar query.
    Calendario calendario = destino(orden);
    ArrayList<ContentProviderOperation> operaciones = new ArrayList<>();
    operaciones.add(ContentProviderOperation.newInsert(Events.CONTENT_URI)
        .withValue(Events.CALENDAR_ID, calendario.interno)
        .withValue(Events.TITLE, titulo)
        .withValue(Events.DTSTART, inicio)
        .withValue(Events.DTEND, fin)
        .withValue(Events.ALL_DAY, diaCompleto ? 1 : 0)
        .withValue(Events.EVENT_TIMEZONE, diaCompleto ? "UTC" : zona.getId())
        .build());
    if (minutos != null) {
      // The reminder back-references the id produced by operation 0, so the event and its reminder
      // go in one batch.
      operaciones.add(ContentProviderOperation.newInsert(Reminders.CONTENT_URI)
          .withValueBackReference(Reminders.EVENT_ID, 0)
          .withValue(Reminders.MINUTES, minutos)
          .withValue(Reminders.METHOD, Reminders.METHOD_ALERT)
          .build());
    }
    ContentProviderResult[] resultado = proveedor.applyBatch(CalendarContract.AUTHORITY, operaciones);
    // The event id is parsed from the first result's URI, and the uid uses an empty key, matching
    // how leer keys non-recurring events.
    long eventoId = ContentUris.parseId(resultado[0].uri);
    return new JSObject().put("ok", true).put("uid", uid(calendario, eventoId, "")).put("calendario", calendario.id);
  }

  /**
   * Keeps the provider row id internal; ficha is the JSON sent to callers, with predeterminado
   * true only for a writable primary calendar.
   */
  private static final class Calendario {
    final long interno;
    final String id;
    final boolean editable;
    final boolean principal;
    final JSObject ficha;
    Calendario(long interno, String id, String nombre, String cuenta, boolean editable, boolean principal) {
      this.interno = interno;
      this.id = id;
      this.editable = editable;
      this.principal = principal;
      ficha = new JSObject()
          .put("id", id)
          .put("nombre", nombre)
          .put("cuenta", cuenta)
          .put("escritura", editable)
          .put("predeterminado", editable && principal);
    }
  }
}
