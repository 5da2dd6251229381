package ai.sellanor.app;

import android.Manifest;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Envuelve el WebChromeClient de Capacitor. Capacitor conserva el selector de
 * archivos; este objeto solo resuelve permisos nativos para el origen
 * principal de SELLANOR.
 */
final class PermisosWeb extends WebChromeClient {
    private final WebView web;
    /**
     * The wrapped client, which receives every forwarded call and shows the native permission
     * prompts.
     */
    private final WebChromeClient capacitor;
    /**
     * The real microphone request waiting for the wrapped client's answer, or null when none is
     * pending or it was cancelled.
     */
    private PermissionRequest audio;
    private GeolocationPermissions.Callback ubicacion;
    /**
     * Stays true while either a location prompt or a microphone prompt is outstanding. It is
     * shared so the two kinds cannot overlap.
     */
    private boolean solicitando;

    static void instalar(WebView web) {
        WebChromeClient actual = web.getWebChromeClient();
        // Skipping an existing PermisosWeb stops it from being wrapped around itself if load runs
        // again, and with no client there is nothing to pass calls to.
        if (actual == null || actual instanceof PermisosWeb) return;
        web.setWebChromeClient(new PermisosWeb(web, actual));
    }

    private PermisosWeb(WebView web, WebChromeClient capacitor) {
        this.web = web;
        this.capacitor = capacitor;
    }

    private boolean permitido(String origen) {
        if (!"https://sellanor.ai".equals(origen) && !"https://sellanor.ai/".equals(origen)
            && !"https://sellanor.ai:443".equals(origen) && !"https://sellanor.ai:443/".equals(origen)) {
            return false;
        }

        String actual = web.getUrl();
        if (actual == null) return false;
        Uri uri = Uri.parse(actual);
        return "https".equals(uri.getScheme())
            && ("sellanor.ai".equals(uri.getEncodedAuthority()) || "sellanor.ai:443".equals(uri.getEncodedAuthority()))
            && ("/".equals(uri.getEncodedPath()) || "/index.html".equals(uri.getEncodedPath()));
    }

    private boolean concedido(String permiso) {
        // Checks the app-level Android permission through the WebView's context.
        return web.getContext().checkSelfPermission(permiso) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origen, GeolocationPermissions.Callback callback) {
        if (!permitido(origen)) {
            // The third argument false means the WebView does not remember this decision.
            callback.invoke(origen, false, false);
            return;
        }

        // Either location permission is enough, so coarse access alone grants the request.
        if (concedido(Manifest.permission.ACCESS_COARSE_LOCATION) || concedido(Manifest.permission.ACCESS_FINE_LOCATION)) {
            callback.invoke(origen, true, false);
            return;
        }
        if (solicitando) {
            callback.invoke(origen, false, false);
            return;
        }

        ubicacion = callback;
        solicitando = true;
        try {
            // The callback clears the shared state before answering. It grants only if the origin
            // answered is the one asked and the page is still allowed, because the page may have
            // navigated while the prompt was open.
            capacitor.onGeolocationPermissionsShowPrompt(origen, (origenPedido, permiteZona, recordar) -> {
                GeolocationPermissions.Callback pendiente = ubicacion;
                ubicacion = null;
                solicitando = false;
                // The stored callback is null when a hide-prompt call or the catch below has
                // already cleared it, so a late answer is ignored.
                if (pendiente == null) return;
                boolean permitir = permiteZona && origen.equals(origenPedido) && permitido(origen);
                pendiente.invoke(origen, permitir, false);
            });
        } catch (RuntimeException ignorado) {
            solicitando = false;
            // If the wrapped client threw before answering, the callback is still stored and is
            // denied here exactly once.
            if (ubicacion != null) {
                ubicacion = null;
                callback.invoke(origen, false, false);
            }
        }
    }

    @Override
    public void onGeolocationPermissionsHidePrompt() {
        // Dropping the stored callback makes any later answer from the wrapped client do nothing.
        ubicacion = null;
        capacitor.onGeolocationPermissionsHidePrompt();
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        Uri origen = request.getOrigin();
        String[] pedidos = request.getResources();
        // Only a request for exactly one resource, audio capture, can go on. Video or combined
        // audio and video requests are denied.
        if (origen == null || !permitido(origen.toString()) || pedidos == null || pedidos.length != 1
            || !PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(pedidos[0])) {
            request.deny();
            return;
        }
        if (concedido(Manifest.permission.RECORD_AUDIO)) {
            request.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
            return;
        }
        if (solicitando) {
            request.deny();
            return;
        }

        final String origenTexto = origen.toString();
        audio = request;
        solicitando = true;
        PermissionRequest respuesta = new PermissionRequest() {
            @Override public Uri getOrigin() {
                return origen;
            }

            @Override public String[] getResources() {
                return new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE};
            }

            @Override public void grant(String[] recursos) {
                completar(true);
            }

            @Override public void deny() {
                completar(false);
            }

            private void completar(boolean permitir) {
                PermissionRequest pendiente = audio;
                audio = null;
                solicitando = false;
                if (pendiente == null) return;
                // The answer is checked again at the time it arrives, so a grant without
                // RECORD_AUDIO, or after the page has left the allowed path, becomes a deny.
                if (permitir && permitido(origenTexto) && concedido(Manifest.permission.RECORD_AUDIO)) {
                    pendiente.grant(new String[]{PermissionRequest.RESOURCE_AUDIO_CAPTURE});
                } else {
                    pendiente.deny();
                }
            }
        };

        try {
            capacitor.onPermissionRequest(respuesta);
        } catch (RuntimeException ignorado) {
            respuesta.deny();
        }
    }

    @Override
    public void onPermissionRequestCanceled(PermissionRequest request) {
        // The stored request is cleared only when the cancelled object is the same instance.
        if (audio == request) audio = null;
        capacitor.onPermissionRequestCanceled(request);
    }

    @Override
    public boolean onShowFileChooser(
        WebView webView,
        ValueCallback<Uri[]> filePathCallback,
        FileChooserParams fileChooserParams
    ) {
        return capacitor.onShowFileChooser(webView, filePathCallback, fileChooserParams);
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        capacitor.onShowCustomView(view, callback);
    }

    @Override
    public void onHideCustomView() {
        capacitor.onHideCustomView();
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        return capacitor.onConsoleMessage(consoleMessage);
    }

    @Override
    public boolean onJsAlert(WebView webView, String url, String message, JsResult result) {
        return capacitor.onJsAlert(webView, url, message, result);
    }

    @Override
    public boolean onJsConfirm(WebView webView, String url, String message, JsResult result) {
        return capacitor.onJsConfirm(webView, url, message, result);
    }

    @Override
    public boolean onJsPrompt(
        WebView webView,
        String url,
        String message,
        String defaultValue,
        JsPromptResult result
    ) {
        return capacitor.onJsPrompt(webView, url, message, defaultValue, result);
    }
}
