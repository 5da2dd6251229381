/*
 * Covers the SellanorPuente plugin as the page reaches it: the injected document-start script,
 * back navigation on the offline page, printing, and showing the offline page. Calls go through
 * Pagina's bridge messages, and print jobs are read from Impresora.trabajos.
 */
package ai.sellanor.puente;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.sellanor.anfitrion.Impresora;
import ai.sellanor.app.Pagina;
import com.getcapacitor.JSObject;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SellanorPuentePluginTest {
    @Test
    public void alCargarInyectaEnvolturaDatosYPuenteSoloParaSellanor() throws Exception {
        Pagina pagina = new Pagina();
        String puente;
        // The bundled public/puente.js must form the tail of the injected script, after the origin
        // check, the seal and the app data.
        try (InputStream entrada = pagina.actividad.getAssets().open("public/puente.js")) {
            puente = new String(entrada.readAllBytes(), StandardCharsets.UTF_8);
        }
        String fuente = pagina.puente.source();
        assertEquals(List.of("https://sellanor.ai"), pagina.puente.allowedOrigins());
        // The seal is 36 characters of lowercase hex digits and hyphens, the length of a UUID
        // string.
        assertTrue(pagina.sello.matches("[0-9a-f-]{36}"));
        assertTrue(fuente.contains("location.origin !== 'https://sellanor.ai'"));
        int datos = fuente.indexOf("window.__SELLANOR_APP__ = {\"plataforma\":\"android\",\"version\":\"1.0\",\"servidor\":\"https:\\/\\/sellanor.ai\"};");
        // The seal must come before the window.__SELLANOR_APP__ data, and that data must be
        // present at an index above zero.
        assertTrue(fuente.indexOf("_selloAgenda:'" + pagina.sello + "'") < datos);
        assertTrue(datos > 0 && fuente.endsWith(puente));
    }

    @Test
    public void atrasEnLaPaginaSinConexionMandaLaAppAlFondo() {
        Pagina pagina = new Pagina();
        pagina.webView.loadUrl(pagina.actividad.getBridge().getErrorUrl());
        // On the offline page, back moves the task to the background without finishing; on the
        // start page, back finishes the activity.
        pagina.actividad.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(shadowOf(pagina.actividad).isTaskMovedToBack());
        assertFalse(pagina.actividad.isFinishing());

        pagina.webView.loadUrl("https://sellanor.ai/");
        pagina.actividad.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(pagina.actividad.isFinishing());
    }

    @Test
    public void imprimirPideLaImpresionConElNombreRecortado() throws Exception {
        Pagina pagina = new Pagina();
        assertTrue(pagina.llamar("imprimir", new JSObject().put("nombre", "  Factura 12 ")).getBool("success"));
        assertTrue(pagina.llamar("imprimir", new JSObject().put("nombre", "  ")).getBool("success"));
        // Each name is trimmed, and a blank name falls back to SELLANOR.
        assertEquals(List.of("Factura 12", "SELLANOR"), Impresora.trabajos);
    }

    @Test
    public void mostrarSinConexionCargaLaPaginaLocal() throws Exception {
        Pagina pagina = new Pagina();
        assertTrue(pagina.llamar("mostrarSinConexion", new JSObject()).getBool("success"));
        String sinConexion = shadowOf(pagina.webView).getLastLoadedUrl();
        assertTrue(sinConexion.endsWith("/sin-conexion.html"));
        assertEquals(pagina.actividad.getBridge().getErrorUrl(), sinConexion);

        // With errorPath cleared in the bridge config, the call fails and its message names
        // server.errorPath.
        ReflectionHelpers.setField(pagina.actividad.getBridge().getConfig(), "errorPath", null);
        JSObject respuesta = pagina.llamar("mostrarSinConexion", new JSObject());
        assertFalse(respuesta.getBool("success"));
        assertTrue(respuesta.getJSObject("error").getString("message").contains("server.errorPath"));
    }

    @Test
    public void requestPermissionsSeRechazaConGesto() throws Exception {
        Pagina pagina = new Pagina();
        JSObject respuesta = pagina.llamar("requestPermissions", new JSObject().put("permissions", new org.json.JSONArray().put("avisos")));
        // A requestPermissions call whose options carry no seal or gesture fails with GESTO, even
        // with a permission list.
        assertEquals("GESTO", Pagina.codigo(respuesta));
    }
}
