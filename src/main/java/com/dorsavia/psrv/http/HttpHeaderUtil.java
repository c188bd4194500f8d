/*
 * Adds browser security headers to HTML responses, with one Content-Security-Policy for
 * documentation pages and another for the application. Both policy templates can be overridden by
 * the system properties http.csp.app and http.csp.doc, which are read once when the class loads.
 * The app policy fills its %WS% placeholder with a websocket origin built from the request's Host
 * header, and its %HS% placeholder with an extra origin in development setup or an empty string
 * otherwise.
 */
package com.dorsavia.psrv.http;

import com.dorsavia.psrv.CSOptions;
import com.dorsavia.psrv.Setup;

import flak.Request;
import flak.Response;

public class HttpHeaderUtil {
    private static final String HTTP_CSP_APP = System.getProperty("http.csp.app",
            "default-src 'self'; style-src 'self' 'unsafe-inline'; " +
                    "img-src 'self' %HS% data:; " +
                    "connect-src 'self' %WS% %HS%");

    private static final String HTTP_CSP_DOC = System.getProperty("http.csp.doc",
            "default-src 'self'; connect-src 'self'; img-src 'self' data:; " +
                    "font-src 'self' fonts.gstatic.com; " +
                    "style-src  'self' 'unsafe-inline' fonts.googleapis.com; " +
                    "script-src 'self' 'unsafe-eval' 'unsafe-inline' https://cdn.mathjax.org fonts.googleapis.com https://cdnjs.cloudflare.com");

    public static void addSecurityHeadersForDoc(Response r) {
        addSecurityHeaders(r, HTTP_CSP_DOC);
    }

    public static void addSecurityHeadersForApp(Response r, CSOptions opt) {
        // Each placeholder is replaced at every occurrence; %HS% appears twice in the default
        // template, in img-src and connect-src.
        String csp = HTTP_CSP_APP
                .replace("%WS%", getWebsocketUrl(r.getRequest(), opt))
                .replace("%HS%", opt.getSetup() == Setup.DEVELOPMENT ? "https://*.devhost.example" : "");
        addSecurityHeaders(r, csp);
    }

    private static void addSecurityHeaders(Response r, String csp) {
        r.addHeader("X-Frame-Options", "DENY");
        r.addHeader("X-Content-Type-Options", "nosniff");
        r.addHeader("X-XSS-Protection", "1; mode=block");
        // Every response passed through these helpers is marked as text/html, so they are only
        // meant for page responses.
        r.addHeader("Content-type", "text/html");
        r.addHeader("Content-Security-Policy", csp);
    }

    private static String getWebsocketUrl(Request r, CSOptions opt) {
        String host = r.getHeader("Host");
        int separator = host.lastIndexOf(":");
        if (separator != -1) {
            host = host.substring(0, separator);
        }
        return (opt.useHttps() ? "wss" : "ws") + "://" + host + ":" + opt.getWebSocketPort();
    }
}
