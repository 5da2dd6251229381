/*
 * Stand-in for the parts of the device that Robolectric lacks and the app reaches: an installed
 * system WebView (its package and the androidx.webkit glue in org.chromium.support_lib_glue), the
 * calendar store (ProveedorCalendario) and the print system (Impresora). Tests and the start
 * command call instalar() before the app starts.
 */
package ai.sellanor.anfitrion;

import android.content.pm.PackageInfo;
import android.provider.CalendarContract;
import android.webkit.WebViewFactoryProvider;

import java.lang.reflect.Proxy;

import org.chromium.support_lib_glue.SupportLibReflectionUtil;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

public final class SistemaAndroid {
    private SistemaAndroid() {}

    public static void instalar() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "130.0.6723.58";
        ShadowWebView.setCurrentWebViewPackage(webView);

        // WebView.getWebViewClassLoader() must find the glue class, so it answers with this loader.
        ClassLoader cargador = SistemaAndroid.class.getClassLoader();
        Object original = ReflectionHelpers.callStaticMethod(ShadowWebView.class, "getFactory");
        ReflectionHelpers.setStaticField(ShadowWebView.class, "webViewFactoryProvider",
            Proxy.newProxyInstance(cargador, new Class<?>[] { WebViewFactoryProvider.class },
                (proxy, metodo, argumentos) -> "getWebViewClassLoader".equals(metodo.getName())
                    ? cargador : metodo.invoke(original, argumentos)));
        SupportLibReflectionUtil.documentStartScripts.clear();
        Impresora.trabajos.clear();

        Robolectric.setupContentProvider(ProveedorCalendario.class, CalendarContract.AUTHORITY);
    }
}
