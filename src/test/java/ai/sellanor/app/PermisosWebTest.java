/*
 * Drives the WebChromeClient that MainActivity installs, using geolocation prompts and test media
 * permission requests to see when the page gets access. Geolocation on the app's origin waits for
 * the Android permission and then answers its callback. Audio is granted at once when Android
 * already allows it. Another origin, a page other than the start page, video capture, and a second
 * request while one is pending are all denied.
 */
package ai.sellanor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.Uri;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PermisosWebTest {
    /** A page request for the given resources; remembers how it was answered. */
    private static final class Pedido extends PermissionRequest {
        final Uri origen;
        final String[] recursos;
        String respuesta;

        Pedido(String origen, String... recursos) {
            this.origen = Uri.parse(origen);
            this.recursos = recursos;
        }

        @Override public Uri getOrigin() { return origen; }
        @Override public String[] getResources() { return recursos; }
        @Override public void grant(String[] concedidos) { respuesta = "concedido"; }
        @Override public void deny() { respuesta = "denegado"; }
    }

    private static WebChromeClient cliente(Pagina pagina) {
        return shadowOf(pagina.webView).getWebChromeClient();
    }

    @Test
    public void laUbicacionSeConcedeTrasElPermisoDeAndroid() throws Exception {
        Pagina pagina = new Pagina();
        List<Boolean> respuestas = new ArrayList<>();
        cliente(pagina).onGeolocationPermissionsShowPrompt("https://sellanor.ai",
            (origen, permitir, recordar) -> respuestas.add(permitir));
        // Nothing is answered yet, because the callback fires only after the Android prompt for
        // coarse location is resolved.
        assertTrue(respuestas.isEmpty());
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION,
            pagina.permisoPedido().requestedPermissions[0]);

        // Granting the prompt makes the client call back with allow set to true, exactly once.
        pagina.responderPermisos(true);
        assertEquals(List.of(true), respuestas);
    }

    @Test
    public void elMicrofonoSeConcedeConElPermisoYaDado() {
        Pagina pagina = new Pagina();
        shadowOf(pagina.actividad.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Pedido audio = new Pedido("https://sellanor.ai/", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        cliente(pagina).onPermissionRequest(audio);
        assertEquals("concedido", audio.respuesta);
    }

    @Test
    public void otroOrigenOtraPaginaOOtroRecursoSeDeniegan() {
        Pagina pagina = new Pagina();
        shadowOf(pagina.actividad.getApplication()).grantPermissions(
            Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_COARSE_LOCATION);
        List<Boolean> respuestas = new ArrayList<>();
        cliente(pagina).onGeolocationPermissionsShowPrompt("https://otro.example", (o, permitir, r) -> respuestas.add(permitir));
        // Video capture is refused even on the app's origin, while both Android permissions are
        // granted.
        Pedido video = new Pedido("https://sellanor.ai", PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        cliente(pagina).onPermissionRequest(video);
        // Moving to another page on the same origin makes the next geolocation and audio requests
        // fail too.
        pagina.webView.loadUrl("https://sellanor.ai/ajustes");
        cliente(pagina).onGeolocationPermissionsShowPrompt("https://sellanor.ai", (o, permitir, r) -> respuestas.add(permitir));
        Pedido audio = new Pedido("https://sellanor.ai", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        cliente(pagina).onPermissionRequest(audio);

        assertEquals(List.of(false, false), respuestas);
        assertEquals("denegado", video.respuesta);
        assertEquals("denegado", audio.respuesta);
        // All four denials happen without ever opening an Android prompt.
        assertNull(shadowOf(pagina.actividad).getLastRequestedPermission());
    }

    @Test
    public void unaSegundaPeticionMientrasOtraEsperaSeDeniega() {
        Pagina pagina = new Pagina();
        // This prompt is left waiting for the Android dialog, so the audio request that follows is
        // refused at once.
        cliente(pagina).onGeolocationPermissionsShowPrompt("https://sellanor.ai", (o, permitir, r) -> {});
        Pedido audio = new Pedido("https://sellanor.ai", PermissionRequest.RESOURCE_AUDIO_CAPTURE);
        cliente(pagina).onPermissionRequest(audio);
        assertEquals("denegado", audio.respuesta);
    }
}
