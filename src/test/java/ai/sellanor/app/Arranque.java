/*
 * Runs the start-up test from a plain main method and prints what the real MainActivity brought
 * up: the URL the WebView last loaded, the registered plugin names, whether SellanorPuente has an
 * instance, and the origins allowed for the injected document-start script.
 */
package ai.sellanor.app;

import static org.robolectric.Shadows.shadowOf;

import ai.sellanor.anfitrion.SistemaAndroid;
import com.getcapacitor.Bridge;
import java.util.Map;
import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The README's start command: launches the real MainActivity under Robolectric, the Android host
 * on these machines, and prints what came up.
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {
    public static void main(String[] argumentos) {
        // JUnitCore runs the class in-process, so the Robolectric runner still drives the test;
        // failures are printed, and the exit code carries success.
        Result resultado = JUnitCore.runClasses(Arranque.class);
        resultado.getFailures().forEach(fallo -> System.err.println(fallo.getTrace()));
        // The app's own worker thread never ends, so the run ends here.
        System.exit(resultado.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void arrancar() {
        SistemaAndroid.instalar();
        Bridge bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
        // The bridge keeps its plugins in a private field named plugins, read here by reflection;
        // only its keys are printed.
        Map<String, ?> plugins = ReflectionHelpers.getField(bridge, "plugins");
        System.out.println("URL cargada: " + shadowOf(bridge.getWebView()).getLastLoadedUrl());
        System.out.println("Plugins registrados: " + plugins.keySet());
        System.out.println("SellanorPuente cargado: " + (bridge.getPlugin("SellanorPuente").getInstance() != null));
        for (SupportLibReflectionUtil.Script script : SupportLibReflectionUtil.documentStartScripts) {
            // Only scripts whose source sets window.__SELLANOR_APP__ are reported; other
            // document-start scripts are skipped.
            if (script.source().contains("window.__SELLANOR_APP__")) {
                System.out.println("Puente inyectado para: " + script.allowedOrigins());
            }
        }
    }
}
