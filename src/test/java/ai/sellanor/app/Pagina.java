package ai.sellanor.app;

import static org.robolectric.Shadows.shadowOf;

import ai.sellanor.anfitrion.SistemaAndroid;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.webkit.WebView;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import java.time.Duration;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * The page as the tests see it: starts the real MainActivity, shows https://sellanor.ai/, takes
 * the seal from the injected script and talks to the bridge as Capacitor's page script does.
 */
public final class Pagina {
    public final ActivityController<MainActivity> controlador;
    public final MainActivity actividad;
    public final WebView webView;
    /** The script SellanorPuente injected at document start, and the seal written into it. */
    public final SupportLibReflectionUtil.Script puente;
    public final String sello;
    private int llamadas;

    public Pagina() {
        this(null);
    }

    /** Starts the app from the given intent, as a tap on a notice does. */
    public Pagina(Intent intento) {
        SistemaAndroid.instalar();
        controlador = Robolectric.buildActivity(MainActivity.class, intento).setup();
        actividad = controlador.get();
        webView = actividad.getBridge().getWebView();
        // The page as a real WebView reports it once https://sellanor.ai has loaded.
        webView.loadUrl("https://sellanor.ai/");
        puente = SupportLibReflectionUtil.documentStartScripts.stream()
            .filter(inyectado -> inyectado.source().contains("window.__SELLANOR_APP__"))
            .findFirst().orElseThrow();
        Matcher encontrado = Pattern.compile("_selloAgenda:'([^']+)'").matcher(puente.source());
        sello = encontrado.find() ? encontrado.group(1) : null;
    }

    /** Options as the agenda wrapper sends them: the seal and whether a click came just before. */
    public JSObject sellado(boolean gesto) {
        return new JSObject().put("_selloAgenda", sello).put("_gestoAgenda", gesto);
    }

    /** Posts a SellanorPuente call through the bridge's message handler and returns its callback id. */
    public String enviar(String metodo, JSObject opciones) {
        String id = "llamada" + (++llamadas) + ".";
        JSObject mensaje = new JSObject().put("callbackId", id).put("pluginId", "SellanorPuente")
            .put("methodName", metodo).put("options", opciones);
        ((MessageHandler) shadowOf(webView).getJavascriptInterface("androidBridge")).postMessage(mensaje.toString());
        return id;
    }

    /** Waits for the answer the bridge sends back to the page for this callback id. */
    public JSObject respuesta(String id) throws Exception {
        for (int intento = 0; intento < 500; intento++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            String js = shadowOf(webView).getLastEvaluatedJavascript();
            if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) {
                return new JSObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            }
            Thread.sleep(5);
        }
        throw new AssertionError("Sin respuesta para " + id);
    }

    /** The error code of a rejected call's answer. */
    public static String codigo(JSObject respuesta) {
        return respuesta.getJSObject("error").getString("code");
    }

    public JSObject llamar(String metodo, JSObject opciones) throws Exception {
        return respuesta(enviar(metodo, opciones));
    }

    /** Waits for the Android permission prompt that a call, run on the bridge's own thread, opens. */
    public ShadowActivity.PermissionsRequest permisoPedido() throws Exception {
        for (int intento = 0; intento < 500; intento++) {
            shadowOf(Looper.getMainLooper()).idle();
            ShadowActivity.PermissionsRequest pedido = shadowOf(actividad).getLastRequestedPermission();
            if (pedido != null) return pedido;
            Thread.sleep(5);
        }
        throw new AssertionError("Sin petición de permiso");
    }

    /** Answers the Android permission prompt as the user would. */
    public void responderPermisos(boolean conceder) throws Exception {
        ShadowActivity.PermissionsRequest pedido = permisoPedido();
        if (conceder) shadowOf(actividad.getApplication()).grantPermissions(pedido.requestedPermissions);
        int[] resultados = new int[pedido.requestedPermissions.length];
        Arrays.fill(resultados, conceder ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        actividad.onRequestPermissionsResult(pedido.requestCode, pedido.requestedPermissions, resultados);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
