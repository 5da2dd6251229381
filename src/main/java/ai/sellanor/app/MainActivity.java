package ai.sellanor.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.Toast;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebViewClient;

public class MainActivity extends BridgeActivity {
    @Override
    protected void load() {
        // This must run first so that getBridge() returns a bridge whose WebView and chrome client
        // already exist, since PermisosWeb.instalar does nothing when no chrome client is set.
        super.load();

        // Envuelve el WebChromeClient de Capacitor para resolver micrófono y ubicación.
        PermisosWeb.instalar(getBridge().getWebView());

        // Subclassing BridgeWebViewClient keeps Capacitor's handling for every URL that is not
        // caught here, through the call to super.
        getBridge().setWebViewClient(new BridgeWebViewClient(getBridge()) {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                String host = url.getHost();
                String ruta = url.getEncodedPath();
                boolean pago = "checkout.stripe.com".equalsIgnoreCase(host) || "billing.stripe.com".equalsIgnoreCase(host);
                boolean descarga = "sellanor.ai".equalsIgnoreCase(host)
                    && ruta != null
                    && ("/android".equals(ruta) || "/android/".equals(ruta) || ruta.endsWith(".apk"));

                if (!pago && !descarga) {
                    return super.shouldOverrideUrlLoading(view, request);
                }

                /*
                 * Los pagos y la descarga nunca se cargan en la WebView; solo se
                 * abren en el navegador cuando la navegación sale de SELLANOR.
                 */
                if (request.isForMainFrame()
                    && "GET".equals(request.getMethod())
                    && "https".equals(url.getScheme())
                    && host.equals(url.getEncodedAuthority())) {
                    String actual = view.getUrl();
                    // With no current page the source cannot be checked, so the request is
                    // consumed and nothing opens.
                    if (actual == null) return true;

                    Uri origen = Uri.parse(actual);
                    if ("https".equals(origen.getScheme())
                        && "sellanor.ai".equals(origen.getEncodedAuthority())) {
                        try {
                            // CATEGORY_BROWSABLE limits the match to activities that accept links
                            // from a browser.
                            Intent abrir = new Intent(Intent.ACTION_VIEW, url)
                                .addCategory(Intent.CATEGORY_BROWSABLE);
                            startActivity(abrir);
                        } catch (ActivityNotFoundException | SecurityException mal) {
                            // Only a first locale of English gets English text; every other
                            // language gets Spanish.
                            boolean en = "en".equals(getResources().getConfiguration().getLocales().get(0).getLanguage());
                            Toast.makeText(
                                MainActivity.this,
                                en
                                    ? "Could not open the link. Check your default browser."
                                    : "No pude abrir el enlace. Revisa el navegador predeterminado.",
                                Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                }
                // Returning true for every matched URL, including those that fail the checks,
                // stops the WebView from loading it itself.
                return true;
            }
        });
    }
}
