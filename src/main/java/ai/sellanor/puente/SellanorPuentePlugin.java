/*
 * Capacitor plugin that, on load, injects a script at the start of every document from the
 * configured server, routes the back button on the offline page, and exposes printing,
 * offline-page, calendar and local-notice methods to the web layer. The injected script wraps
 * Capacitor.nativePromise so that calendar and notice calls carry this instance's random seal and
 * a flag for a trusted click in the last 2 seconds. autorizado checks both, plus the current
 * WebView URL, before any work is done. Calendar jobs run one at a time on a background executor
 * through CalendariosAndroid, and their results are delivered on the UI thread. Permission
 * requests go through solicitar, which allows one pending request at a time.
 */
package ai.sellanor.puente;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintManager;

import androidx.activity.OnBackPressedCallback;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.JSObject;
import com.getcapacitor.Logger;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

/**
 * The aliases declared here are the names used later by getPermissionState and
 * requestPermissionForAliases.
 */
@CapacitorPlugin(
    name = "SellanorPuente",
    permissions = {
        @Permission(alias = "leerCalendario", strings = { Manifest.permission.READ_CALENDAR }),
        @Permission(alias = "escribirCalendario", strings = { Manifest.permission.WRITE_CALENDAR }),
        @Permission(alias = "avisos", strings = { Manifest.permission.POST_NOTIFICATIONS })
    }
)
public class SellanorPuentePlugin extends Plugin {
    private static final String TAG = "SellanorPuente";

    // Ruta física del recurso inyectado por inyectarPuente.
    private static final String RUTA_PUENTE = "public/puente.js";

    // True from the moment solicitar starts a request until one of the permission callbacks clears
    // it; while it is set, any further request is rejected with OCUPADO.
    private boolean solicitandoPermiso;
    // A new random value for each plugin instance, written into the injected script; calls whose
    // _selloAgenda does not equal it fail autorizado.
    private final String selloAgenda = UUID.randomUUID().toString();
    // A single worker, so calendar jobs run one at a time in submission order; once
    // handleOnDestroy shuts it down, calendario rejects new jobs.
    private final ExecutorService agenda = Executors.newSingleThreadExecutor();

    // Envoltura de Capacitor.nativePromise que añade el sello y el gesto a las llamadas de agenda.
    private static final String AGENDA = """
        (() => {
          if (window !== window.top || location.origin !== 'https://sellanor.ai' ||
              !['/', '/index.html'].includes(location.pathname)) return;
          const metodos = ['listarCalendarios','conectarCalendarios','desconectarCalendarios',
                           'leerCalendario','guardarEvento','avisosLocales'];
          const ahora = performance.now.bind(performance);
          let toque = -Infinity, enCurso = 0, instalado = false;
          window.addEventListener('click', e => { if (e.isTrusted && !document.hidden) toque = ahora(); }, true);
          window.addEventListener('sellanor-antes-de-actualizar', e => { if (enCurso) e.preventDefault(); });
          function instalar() {
            const cap = window.Capacitor, anterior = cap?.nativePromise;
            if (instalado || typeof anterior !== 'function') return;
            instalado = true;
            cap.nativePromise = function(plugin, metodo, opciones) {
              if (plugin !== 'SellanorPuente' || !metodos.includes(metodo))
                return anterior.call(this, plugin, metodo, opciones);
              const gesto = !document.hidden && ahora() - toque < 2000;
              if (['listarCalendarios','conectarCalendarios','guardarEvento'].includes(metodo)) toque = -Infinity;
              opciones = {...opciones, _selloAgenda:'__SELLO__', _gestoAgenda:gesto};
              enCurso++;
              return (async () => {
                try { return await anterior.call(this, plugin, metodo, opciones); }
                finally { enCurso--; }
              })();
            };
          }
          instalar();
          if (!instalado) {
            document.addEventListener('readystatechange', instalar);
            window.addEventListener('DOMContentLoaded', instalar, true);
            setTimeout(instalar, 0);
          }
        })();
        """;

    // The launch intent goes to AvisosAndroid.toque here; intents that arrive later come through
    // handleOnNewIntent.
    @Override
    public void load() {
        inyectarPuente();
        atenderAtrasEnLaPantallaLocal();
        AvisosAndroid.toque(this, getActivity().getIntent());
    }

    /**
     * En la pantalla local sin conexión, el botón atrás manda la app al fondo;
     * en cualquier otra página cede al comportamiento por defecto.
     */
    private void atenderAtrasEnLaPantallaLocal() {
        // Registered with the activity as lifecycle owner, so the callback is removed along with
        // the activity.
        getActivity().getOnBackPressedDispatcher().addCallback(getActivity(), new OnBackPressedCallback(true) {

            @Override
            public void handleOnBackPressed() {
                String actual = bridge.getWebView().getUrl();
                String sinConexion = bridge.getErrorUrl();

                // A prefix match still recognises the offline page when the WebView URL adds a
                // query or fragment to the error URL.
                if (actual != null && sinConexion != null && actual.startsWith(sinConexion)) {
                    getActivity().moveTaskToBack(true);
                    return;
                }

                // The callback disables itself before dispatching again; otherwise the dispatcher
                // would pick this same callback and loop. It is re-enabled so the next press is
                // handled again.
                setEnabled(false);
                getActivity().getOnBackPressedDispatcher().onBackPressed();
                setEnabled(true);
            }
        });
    }

    // Inyecta la compuerta de agenda, los datos de la app y el puente al inicio de cada documento del servidor.
    private void inyectarPuente() {
        String serverUrl = bridge.getServerUrl();

        // The allowed origin is derived from the server URL, so nothing can be injected without
        // it.
        if (serverUrl == null || serverUrl.isEmpty()) {
            Logger.warn(TAG, "Sin server.url en capacitor.config.json: no se inyecta el puente.");
            return;
        }

        // addDocumentStartJavaScript may only be called when the WebView reports this feature.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            Logger.warn(TAG, "Este WebView no admite scripts al inicio del documento.");
            return;
        }

        try {
            Uri url = Uri.parse(serverUrl);
            String servidor = url.getScheme() + "://" + url.getAuthority();
            JSONObject app = new JSONObject();
            app.put("plataforma", "android");
            app.put("version", versionDeLaApp());
            app.put("servidor", servidor);

            String envoltura = AGENDA.replace("__SELLO__", selloAgenda);
            // The order matters: the nativePromise wrapper runs first, then window.__SELLANOR_APP__
            // is set from the JSON text, so the asset script can read both.
            String puente = envoltura + "window.__SELLANOR_APP__ = " + app + ";\n" + leerRecurso(RUTA_PUENTE);
            // El origen permitido se deriva del mismo servidor; nunca una lista genérica
            WebViewCompat.addDocumentStartJavaScript(
                bridge.getWebView(),
                puente,
                Collections.singleton(servidor)
            );
        } catch (Exception error) {
            // Covers JSON, asset-reading and WebView errors alike; the page then loads without the
            // bridge, and the failure is only logged.
            Logger.error(TAG, "No se pudo inyectar " + RUTA_PUENTE, error);
        }
    }

    // Falls back to an empty string when versionName is null or the package lookup fails, so the
    // "version" field is always a string.
    private String versionDeLaApp() {
        try {
            Context context = getContext();
            String version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            return version == null ? "" : version;
        } catch (Exception error) {
            return "";
        }
    }

    // Copies the asset in 16 KiB blocks and decodes UTF-8 once at the end, so a multibyte
    // character that spans two blocks is not split.
    private String leerRecurso(String ruta) throws IOException {
        try (InputStream entrada = getContext().getAssets().open(ruta);
            ByteArrayOutputStream salida = new ByteArrayOutputStream()) {
            byte[] bloque = new byte[16 * 1024];
            int leido;

            while ((leido = entrada.read(bloque)) != -1) {
                salida.write(bloque, 0, leido);
            }

            return new String(salida.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    @PluginMethod
    public void imprimir(PluginCall call) {
        String nombre = call.getString("nombre", "SELLANOR");
        // Missing, null or blank names fall back to "SELLANOR"; otherwise the name is trimmed, so "
        // Factura " becomes "Factura".
        String trabajo = nombre == null || nombre.trim().isEmpty() ? "SELLANOR" : nombre.trim();

        // The WebView and the print system are used from the UI thread.
        getActivity().runOnUiThread(() -> {
            try {
                PrintManager impresora = (PrintManager) getActivity().getSystemService(Context.PRINT_SERVICE);

                if (impresora == null) {
                    call.reject("La impresión no está disponible en este dispositivo.");
                    return;
                }

                PrintDocumentAdapter documento = bridge.getWebView().createPrintDocumentAdapter(trabajo);
                PrintAttributes atributos = new PrintAttributes.Builder().build();
                impresora.print(trabajo, documento, atributos);
                // Resolves once the print dialog has been requested, not when printing finishes.
                call.resolve();
            } catch (Exception error) {
                call.reject("No se pudo abrir la impresión.", error);
            }
        });
    }

    @PluginMethod
    public void mostrarSinConexion(PluginCall call) {
        String sinConexion = bridge.getErrorUrl();

        if (sinConexion == null) {
            call.reject("No hay pantalla sin conexión configurada (server.errorPath).");
            return;
        }

        getActivity().runOnUiThread(() -> bridge.getWebView().loadUrl(sinConexion));
        // Resolves right after the load is posted, before the offline page has actually loaded.
        call.resolve();
    }

    private boolean autorizado(PluginCall call, boolean requiereGesto) {
        String url = bridge.getWebView().getUrl();
        Uri actual = url == null ? Uri.EMPTY : Uri.parse(url);
        boolean permitido = selloAgenda.equals(call.getString("_selloAgenda"))
            && "https".equals(actual.getScheme())
            && "sellanor.ai".equals(actual.getEncodedAuthority())
            && ("/".equals(actual.getPath()) || "/index.html".equals(actual.getPath()));
        if (!permitido) {
            call.reject("Origen no autorizado.", "ORIGEN");
            return false;
        }
        // Only an explicit true passes; a missing or false _gestoAgenda is rejected with GESTO.
        if (requiereGesto && !Boolean.TRUE.equals(call.getBoolean("_gestoAgenda"))) {
            call.reject("Toca la opción para continuar.", "GESTO");
            return false;
        }
        return true;
    }

    // Overrides Capacitor's generic permission request so the web side cannot ask for these
    // aliases outside the calendar and notice flows.
    @Override
    @PluginMethod
    public void requestPermissions(PluginCall call) {
        call.reject("Usa los controles de Agenda y avisos.", "GESTO");
    }

    // The five calendar entry points share calendario, which branches on the method name.
    @PluginMethod
    public void listarCalendarios(PluginCall call) {
        calendario(call, false);
    }

    @PluginMethod
    public void conectarCalendarios(PluginCall call) {
        calendario(call, false);
    }

    @PluginMethod
    public void desconectarCalendarios(PluginCall call) {
        calendario(call, false);
    }

    @PluginMethod
    public void leerCalendario(PluginCall call) {
        calendario(call, false);
    }

    @PluginMethod
    public void guardarEvento(PluginCall call) {
        calendario(call, false);
    }

    // Runs on the UI thread. A gesture is required except for desconectar and leer. Permission
    // rules: desconectar needs none, the others need read access, and guardar also needs write
    // access. When a permission is missing, only listar and guardar trigger a request, and only on
    // the first pass. After a request (trasPermiso true), or for conectar and leer, the call is
    // rejected with PERMISO.
    private void calendario(PluginCall call, boolean trasPermiso) {
        getActivity().runOnUiThread(() -> {
            String metodo = call.getMethodName();
            boolean desconectar = "desconectarCalendarios".equals(metodo);
            boolean leer = "leerCalendario".equals(metodo);
            boolean guardar = "guardarEvento".equals(metodo);
            boolean listar = "listarCalendarios".equals(metodo);
            if (!autorizado(call, !desconectar && !leer)) return;
            if (!desconectar && (getPermissionState("leerCalendario") != PermissionState.GRANTED
                || guardar && getPermissionState("escribirCalendario") != PermissionState.GRANTED)) {
                if (trasPermiso || !listar && !guardar) {
                    call.reject("Revisa el acceso al calendario en Ajustes.", "PERMISO");
                    return;
                }
                solicitar(call, guardar
                    ? new String[] { "leerCalendario", "escribirCalendario" }
                    : new String[] { "leerCalendario" }, "trasPermisoCalendario");
                return;
            }
            if (agenda.isShutdown()) {
                call.reject("La app se cerró.", "CALENDARIO");
                return;
            }
            // The application context is handed to the background job instead of the activity.
            Context contexto = getContext().getApplicationContext();
            agenda.execute(() -> {
                try {
                    JSObject resultado = new CalendariosAndroid(contexto).procesar(call);
                    getActivity().runOnUiThread(() -> {
                        // Checked again on the UI thread because the page may have navigated while
                        // the job ran. The gesture is not required a second time, and a leer
                        // result is withheld if read access was revoked meanwhile.
                        if (!agenda.isShutdown() && autorizado(call, false)) {
                            if (leer && getPermissionState("leerCalendario") != PermissionState.GRANTED) {
                                call.reject("Se retiró el acceso al calendario.", "PERMISO");
                            } else call.resolve(resultado);
                        }
                    });
                } catch (CalendariosAndroid.Fallo error) {
                    call.reject(error.getMessage(), error.codigo);
                } catch (SecurityException error) {
                    call.reject("Revisa el acceso al calendario en Ajustes.", "PERMISO");
                } catch (Exception error) {
                    call.reject("No se pudo acceder al calendario.", "CALENDARIO");
                }
            });
        });
    }

    // Cleared again here if the request cannot even be started; otherwise the permission callback
    // clears it.
    private void solicitar(PluginCall call, String[] permisos, String callback) {
        if (solicitandoPermiso) {
            call.reject("Hay un permiso pendiente.", "OCUPADO");
            return;
        }
        solicitandoPermiso = true;
        try {
            requestPermissionForAliases(permisos, call, callback);
        } catch (RuntimeException error) {
            solicitandoPermiso = false;
            call.reject("No se pudo solicitar el permiso.", "PERMISO");
        }
    }

    // Invoked by name after the permission dialog. It reruns calendario with trasPermiso true, so
    // a permission that is still missing ends in a PERMISO rejection rather than another request.
    @PermissionCallback
    private void trasPermisoCalendario(PluginCall call) {
        solicitandoPermiso = false;
        if (call != null) calendario(call, true);
    }

    @PluginMethod
    public void avisosLocales(PluginCall call) {
        getActivity().runOnUiThread(() -> {
            // Requires authorization but not a gesture; procesar gets false here and true from
            // trasPermisoAvisos.
            if (autorizado(call, false)) AvisosAndroid.procesar(this, call, false);
        });
    }

    void pedirPermisoAvisos(PluginCall call) {
        // Requesting the notice permission requires a recent gesture as well as a valid seal and
        // page.
        if (autorizado(call, true)) solicitar(call, new String[] { "avisos" }, "trasPermisoAvisos");
    }

    @PermissionCallback
    private void trasPermisoAvisos(PluginCall call) {
        solicitandoPermiso = false;
        // Checks origin and gesture again before continuing, since the page may have changed while
        // the dialog was open.
        if (call != null && autorizado(call, true)) AvisosAndroid.procesar(this, call, true);
    }

    void eventoAviso(String nombre, JSObject detalle) {
        // With retainUntilConsumed set to true, Capacitor keeps the event for listeners that are
        // added later.
        notifyListeners(nombre, detalle, true);
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        AvisosAndroid.toque(this, intent);
    }

    @Override
    protected void handleOnDestroy() {
        // Interrupts a running job and drops queued ones; later calendar calls are rejected, and
        // pending results are not resolved.
        agenda.shutdownNow();
    }
}
