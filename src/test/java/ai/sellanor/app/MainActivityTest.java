/*
 * Checks how the real MainActivity starts and how its WebView client sorts navigations. Each test
 * builds a Pagina and feeds shouldOverrideUrlLoading a hand-made request through navegar. A true
 * return means the app consumed the link and false means the WebView keeps loading it. The next
 * started activity or the latest toast then shows whether a browser was asked for.
 */
package ai.sellanor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import ai.sellanor.anfitrion.SistemaAndroid;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;
import com.getcapacitor.Bridge;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void arrancaYCargaSellanor() {
        SistemaAndroid.instalar();
        Bridge bridge = Robolectric.buildActivity(MainActivity.class).setup().get().getBridge();
        assertNotNull(bridge);
        assertEquals("https://sellanor.ai", shadowOf(bridge.getWebView()).getLastLoadedUrl());
    }

    /**
     * Builds a minimal request in which only the URL, the main-frame flag and the method vary; it
     * always reports a gesture, no redirect and no headers.
     */
    private static WebResourceRequest pedido(String url, boolean principal, String metodo) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            @Override public boolean isForMainFrame() { return principal; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return metodo; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }

    private static boolean navegar(Pagina pagina, String url, boolean principal, String metodo) {
        WebViewClient cliente = shadowOf(pagina.webView).getWebViewClient();
        return cliente.shouldOverrideUrlLoading(pagina.webView, pedido(url, principal, metodo));
    }

    @Test
    public void elPagoSeAbreEnElNavegador() {
        Pagina pagina = new Pagina();
        // A main-frame GET to a payment checkout URL is consumed and becomes an ACTION_VIEW intent
        // in the BROWSABLE category carrying the same URL.
        assertTrue(navegar(pagina, "https://checkout.stripe.com/c/pay/cs_1", true, "GET"));
        Intent abierto = shadowOf(pagina.actividad).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, abierto.getAction());
        assertTrue(abierto.hasCategory(Intent.CATEGORY_BROWSABLE));
        assertEquals("https://checkout.stripe.com/c/pay/cs_1", abierto.getDataString());
    }

    @Test
    public void losEnlacesQueFallanUnaComprobacionSeConsumenSinAbrir() {
        Pagina pagina = new Pagina();
        // Each of these is consumed yet opens nothing: a subframe request, a POST, plain http, a
        // non-default port, and a link followed from another origin.
        assertTrue(navegar(pagina, "https://sellanor.ai/android/", false, "GET"));
        assertTrue(navegar(pagina, "https://billing.stripe.com/p/1", true, "POST"));
        assertTrue(navegar(pagina, "http://sellanor.ai/sellanor.apk", true, "GET"));
        assertTrue(navegar(pagina, "https://sellanor.ai:8443/android", true, "GET"));
        // Loading a foreign page first shows that the check also looks at where the navigation
        // starts, not only at its target.
        pagina.webView.loadUrl("https://otro.example/");
        assertTrue(navegar(pagina, "https://sellanor.ai/android", true, "GET"));
        assertNull(shadowOf(pagina.actividad).getNextStartedActivity());
    }

    @Test
    public void lasDemasDireccionesSiguenConCapacitor() {
        Pagina pagina = new Pagina();
        // A normal page on the app's origin returns false, so Capacitor loads it in place.
        assertFalse(navegar(pagina, "https://sellanor.ai/precios", true, "GET"));
        assertNull(shadowOf(pagina.actividad).getNextStartedActivity());
    }

    @Test
    public void sinNavegadorAvisaEnIngles() {
        Pagina pagina = new Pagina();
        // checkActivities(true) makes startActivity throw when no activity resolves the intent, as
        // on a device with no browser.
        shadowOf(pagina.actividad.getApplication()).checkActivities(true);
        assertTrue(navegar(pagina, "https://sellanor.ai/descargas/sellanor.apk", true, "GET"));
        assertEquals("Could not open the link. Check your default browser.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    @Config(qualifiers = "es")
    public void sinNavegadorAvisaEnEspanol() {
        Pagina pagina = new Pagina();
        shadowOf(pagina.actividad.getApplication()).checkActivities(true);
        assertTrue(navegar(pagina, "https://billing.stripe.com/p/1", true, "GET"));
        assertEquals("No pude abrir el enlace. Revisa el navegador predeterminado.", ShadowToast.getTextOfLatestToast());
    }
}
