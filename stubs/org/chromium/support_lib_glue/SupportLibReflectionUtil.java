/*
 * Stand-in for the androidx.webkit glue that the system WebView ships and these machines lack.
 * androidx.webkit loads this class through WebView.getWebViewClassLoader() (see
 * ai.sellanor.anfitrion.SistemaAndroid). It reports only DOCUMENT_START_SCRIPT and records each
 * script with its allowed origins instead of running it.
 */
package org.chromium.support_lib_glue;

import java.lang.reflect.InvocationHandler;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class SupportLibReflectionUtil {
    public record Script(String source, List<String> allowedOrigins) {}

    public static final List<Script> documentStartScripts = new CopyOnWriteArrayList<>();

    private SupportLibReflectionUtil() {}

    public static InvocationHandler createWebViewProviderFactory() {
        InvocationHandler scriptHandler = (proxy, method, args) -> null;
        InvocationHandler webView = (proxy, method, args) -> {
            if (!method.getName().equals("addDocumentStartJavaScript")) throw new UnsupportedOperationException(method.getName());
            documentStartScripts.add(new Script((String) args[0], List.of((String[]) args[1])));
            return scriptHandler;
        };
        return (proxy, method, args) -> switch (method.getName()) {
            case "getSupportedFeatures" -> new String[] { "DOCUMENT_START_SCRIPT:1" };
            case "createWebView" -> webView;
            default -> throw new UnsupportedOperationException(method.getName());
        };
    }
}
