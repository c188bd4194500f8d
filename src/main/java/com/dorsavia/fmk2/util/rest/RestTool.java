/*
 * Sends requests to paths under one root URL over HttpURLConnection and decodes the responses into
 * maps, lists, strings, bytes or Config objects. Most verbs funnel into the stream-based doHTTP,
 * which sets the method, headers and cookies, writes the body, checks the status through
 * checkStatus and returns the response stream. Cookies live in one CookieManager that is shared
 * with tools made by withURL. That manager is either installed as the JVM default handler or
 * copied into and out of each request by hand. Extra headers and the Jackson mapper belong to each
 * instance and can be changed between calls.
 */
package com.dorsavia.fmk2.util.rest;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.dorsavia.fmk2.util.ExceptUtils;
import com.dorsavia.fmk2.util.ThrowingConsumer;
import com.dorsavia.fmk2.util.cfg.Config;
import com.dorsavia.fmk2.util.cfg.Schema;
import com.dorsavia.fmk2.util.cfg.util.Configs;
import com.dorsavia.io.Files;
import com.dorsavia.logging.Log;
import com.dorsavia.logging.Logging;
import com.dorsavia.util.ExceptionUtils;
import com.dorsavia.util.crypt.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Handles REST style connections.
 */
public class RestTool {

    private static final Log log = Logging.get(RestTool.class);
    /**
     * Fixed Content-Type for the postJSON calls, whose bodies are always written by Jackson, so
     * the type is not sniffed from the body.
     */
    private static final ThrowingConsumer<URLConnection> JSON_CONTENT_TYPE = con -> con.addRequestProperty("Content-Type", "application/json");

    private final String rootUrl;
    /**
     * Extra headers are applied to each doHTTP request with setRequestProperty. They are not
     * copied by withURL and are not sent by the upload methods or getResponseCode.
     */
    private final HashMap<String, String> headers = new HashMap<>();
    private ObjectMapper mapper = new ObjectMapper();

    /**
     * Holds the cookies for this tool and for every tool made from it by withURL; ACCEPT_ALL keeps
     * each cookie the server sets.
     */
    private final CookieManager cookies;
    /**
     * When true, the manager is the JVM-wide default handler, so HttpURLConnection sends and
     * stores cookies itself and setCookies and getCookiesFromResponse return at once.
     */
    private final boolean relyOnStaticCookieHandler;


    /**
     * Reuses the given manager without touching the default handler, which lets withURL copies
     * share cookies without installing anything again.
     */
    private RestTool(String url, CookieManager cookies, boolean relyOnStaticCookieHandler) {
        this.rootUrl = url;
        this.cookies = cookies;
        this.relyOnStaticCookieHandler = relyOnStaticCookieHandler;
    }

    public RestTool(String url, boolean relyOnStaticCookieHandler) {
        this(url, new CookieManager(null, CookiePolicy.ACCEPT_ALL), relyOnStaticCookieHandler);

        if (relyOnStaticCookieHandler) {
            // Replaces the process-wide CookieHandler, which affects every HttpURLConnection in
            // the JVM, not only the ones this tool opens.
            CookieHandler.setDefault(cookies);
        }
    }

    public RestTool(String url) {
        this(url, true);
    }

    /**
     * Gets the root hostURL for this tool.
     * @return the root URL of the server
     */
    public String getUrl() {
        return rootUrl;
    }

    /**
     * Creates a new Rest tool with a new root/host URL but the same cookies as this
     * instance.
     * @param newUrl the new root url to use
     * @return a fresh rest tool for the new URL
     */
    public RestTool withURL(String newUrl) {
        // Only the cookies and the handler mode carry over; the new tool starts with no extra
        // headers and a fresh ObjectMapper.
        return new RestTool(newUrl, cookies, relyOnStaticCookieHandler);
    }

    public Object postList(String path, Object... data) {
        // Sends the varargs as one JSON array: postList("/x", 1, "a") posts [1,"a"].
        return post(path, Arrays.asList(data));
    }

    public Config postAndGetConfig(String path, Object data, Schema schema) {
        String rep = postAndGetString(path, data);
        return Configs.parseJson(schema, rep);
    }

    public Config patchAndGetConfig(String path, Object data, Schema schema) {
        // PATCH goes through doHTTP, which sends it as a POST carrying an override header.
        String rep = postAndGetString(path, data, "PATCH");
        return Configs.parseJson(schema, rep);
    }

    public String postAndGetString(String path, Object data) {
        return postAndGetString(path, data, "POST");
    }

    public String postAndGetString(String path, Object data, String method) {
        try {
            byte[] bytes = Files.readFully(doHTTP(path, data, method, null));

            // Decodes with the platform default charset, while request bodies are written as
            // UTF-8.
            String s = new String(bytes);

            if(log.isDebugEnabled())
                log.debug("Received: " + s);

            return s;
        } catch (FileNotFoundException e) {
            throw new IllegalArgumentException("Error 404: "+method + path, e);
        } catch (Exception e) {
            throw ExceptUtils.rethrow(e);
        }
    }

    /**
     * Executes a HTTP operation and returns the answer as byte-array.
     *
     * @return the response body
     */
    public byte[] postAndGetBytes(String path, Object data, String method) throws IOException {
        return Files.readFully(doHTTP(path, data, method, null));
    }

    /**
     * Strings are sent verbatim and any other object is serialized by the mapper; the Content-Type
     * is then sniffed from the first character. For example, "a=1&b=2" goes as form-urlencoded,
     * and Map.of("a",1) becomes {"a":1} and goes as JSON. Null data sends no body and no
     * Content-Type.
     */
    public InputStream doHTTP(String path, Object data, String method, Map<String, List<String>> responseHeaders) throws HttpException, IOException {
        ThrowingConsumer<OutputStream> writer = null;
        ThrowingConsumer<URLConnection> headers = null;

        if (data != null) {
            // The body is computed once, so the writer below yields the same bytes both times it
            // runs, once for debug logging and once into the connection.
            final String body = createBody(data);
            writer = out -> out.write(body.getBytes(StandardCharsets.UTF_8));
            headers = con -> {
                if (body.startsWith("{") || body.startsWith("["))
                    con.addRequestProperty("Content-Type", "application/json");
                else
                    con.addRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            };
        }

        return doHTTP(path, writer, headers, method, responseHeaders);
    }

    /**
     * Executes the specific HTTP operation with the given path and data-writer and return the connection input stream.
     *
     * @param path the HTTP operations path on the server.
     * @param dataWriter a writer writing the data to the stream created by the builtin-HTTPConnection.
     * @param headersWriter a writer to add additional headers
     * @param method the HTTP operation
     * @param responseHeaders an optional Map to receive response headers (may be {@code null}).
     * @return the response body stream
     */
    public InputStream doHTTP(String path, ThrowingConsumer<OutputStream> dataWriter, ThrowingConsumer<URLConnection> headersWriter, String method, Map<String, List<String>> responseHeaders) throws HttpException {
        try {
            URL url = new URL(rootUrl + path);

            if (log.isDebugEnabled()) {
                // With debug on, the data writer runs twice, here into a buffer and later into the
                // connection, so it must write the same bytes on each call.
                if (dataWriter != null) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    dataWriter.accept(out);
                    log.debug("%s %s %s", method, path, out.toString());
                } else {
                    log.debug("%s %s ", method, path);
                }
            }

            HttpURLConnection con = (HttpURLConnection) url.openConnection();

            // HttpURLConnection rejects PATCH in setRequestMethod, so PATCH travels as a POST and
            // the real verb goes in X-HTTP-Method-Override for servers that read that header.
            if (method.equals("PATCH")) {
                con.setRequestMethod("POST");
                con.setRequestProperty("X-HTTP-Method-Override", method);
            } else
                con.setRequestMethod(method);
            // Output has to be enabled before getOutputStream is called, or the connection refuses
            // to open a body stream.
            if (dataWriter != null)
                con.setDoOutput(true);
            if (headersWriter != null)
                headersWriter.accept(con);

            setCookies(con);
            // Extra headers are applied after headersWriter and use setRequestProperty, so an
            // addHeader entry such as Content-Type replaces the sniffed one.
            addAdditionalHeaders(con);

            if (dataWriter != null) {
                dataWriter.accept(con.getOutputStream());
                con.getOutputStream().close();
            }

            // read response headers only after the request body has been sent
            if (responseHeaders != null)
                responseHeaders.putAll(con.getHeaderFields());

            // An error response with a body throws here before any cookies are read, so in manual
            // mode the cookies set on such responses are not stored.
            checkStatus(con);
            getCookiesFromResponse(con);

            InputStream in = con.getInputStream();

            // Without debug, the live stream goes back unread and the caller must consume it. With
            // debug, the body is buffered so it can be logged and then replayed from memory.
            if (!log.isDebugEnabled())
                return in;

            byte[] bytes = Files.readFully(in);

            log.debug(new String(bytes));

            return new ByteArrayInputStream(bytes);
        } catch (FileNotFoundException e) {
            // Reached when the connection reports 404 with no error body for checkStatus to turn
            // into an HttpException.
            throw new IllegalArgumentException("Error 404: POST " + path, e);
        } catch (Exception e) {
            throw ExceptUtils.rethrow(e);
        }
    }

    private void setCookies(URLConnection con) {
        if (relyOnStaticCookieHandler)
            return;

        // Sends every stored cookie, whatever URI it was stored under, joined with ";". Version-0
        // cookies render as name=value, giving for example "a=1;b=2".
        if (cookies.getCookieStore().getCookies().size() > 0)
            con.setRequestProperty("Cookie", cookies.getCookieStore().getCookies().stream().map(HttpCookie::toString).collect(Collectors.joining(";")));
    }

    private void getCookiesFromResponse(URLConnection con) {
        if (relyOnStaticCookieHandler)
            return;

        // Header names are matched ignoring case; the null key is the status-line entry that
        // getHeaderFields includes.
        for (Map.Entry<String, List<String>> headerField : con.getHeaderFields().entrySet()) {
            // Only the first cookie parsed from each Set-Cookie value is kept, and each one is
            // stored under rootUrl rather than under the request path.
            if (headerField.getKey() != null && headerField.getKey().equalsIgnoreCase("Set-Cookie")) {
                for (String cookie : headerField.getValue())
                    cookies.getCookieStore().add(URI.create(rootUrl), HttpCookie.parse(cookie).get(0));
            }
        }
    }

    private void addAdditionalHeaders(HttpURLConnection con) {
        headers.forEach(con::setRequestProperty);
    }

    /**
     * Being protected, this can be overridden to change how non-string bodies are encoded. Strings
     * skip the mapper, so a String that already holds JSON is not quoted again.
     */
    protected String createBody(Object data) throws JsonProcessingException {
        if (data instanceof String)
            return data.toString();
        else
            return mapper.writeValueAsString(data);
    }


    public <T> T post(String path, Object data) {
        return autoDecode(path, data, "POST");
    }

    public <T> T put(String path, Object data) {
        return autoDecode(path, data, "PUT");
    }

    private <T> T autoDecode(String path, Object data, String method) {
        try {
            return autoDecode(doHTTP(path, data, method, null));
        } catch (Exception e) {
            throw ExceptUtils.rethrow(e);
        }
    }


    private <T> T autoDecode(InputStream in) {
        try {
            return autoDecode(new String(Files.readFully(in)));
        } catch (IOException e) {
            throw ExceptUtils.rethrow(e);
        }
    }

    /**
     * Picks the type from the text itself: "null" gives null, "{" a Map, "[" a List, and anything
     * else the raw String, so "42" stays the String "42". The cast to T is unchecked, so a wrong
     * expected type fails with a ClassCastException where the caller assigns the result.
     */
    private <T> T autoDecode(String resp) throws IOException {
        if (resp.equals("null"))
            return null;
        else if (resp.startsWith("{"))
            return (T) mapper.readValue(resp, Map.class);
        else if (resp.startsWith("["))
            return (T) mapper.readValue(resp, List.class);
        else return (T) resp;
    }

    public Map<String, Object> postMap(String path, Map<?, ?> data) {
        // The cast assumes the response was a JSON object; an array or plain text surfaces as a
        // ClassCastException here.
        return (Map<String, Object>) post(path, data);
    }

    public Object get(String path) {
        try {
            return autoDecode(doHTTP(path, null, "GET", null));
        } catch (Exception e) {
            throw ExceptUtils.rethrow(e);
        }
    }

    public <T> T getJSON(String path, Class<T> cls) {
        try {
            // Jackson reads straight from the response stream and skips autoDecode, so any JSON
            // shape that can be bound to cls is accepted.
            return mapper.readValue(doHTTP(path, null, "GET", null), cls);
        } catch (IOException e) {
            throw ExceptUtils.rethrow(e);
        }
    }

    public <T> T getJSON(String path, ObjectReader r) {
        try {
            // Calls the stream-level doHTTP with no data writer and no header writer, so neither a
            // body nor a Content-Type is sent.
            return r.readValue(doHTTP(path, null, null, "GET", null));
        } catch (IOException e) {
            throw ExceptUtils.rethrow(e);
        }
    }

    public String getString(String path) {
        // Decodes with the platform default charset, as postAndGetString does.
        return new String(getBytes(path));
    }

    public byte[] getBytes(String path) {
        try {
            return Files.readFully(doHTTP(path, null, "GET", null));
        } catch (IOException e) {
            throw ExceptUtils.rethrow(e);
        }
    }

    public Map<String, Object> getMap(String path) {
        return (Map<String, Object>) get(path);
    }

    /**
     * The url argument is a path relative to rootUrl, fetched through getString.
     */
    public Config getConfig(String url, Schema schema) {
        try {
            String json = getString(url);
            if (log.isDebugEnabled())
                log.debug("Parsing %s", json);
            return Configs.parseJson(schema, json);
        } catch (Exception e) {
            throw ExceptUtils.rethrow(e);
        }
    }

    public <T> List<T> getList(String path) {
        return (List<T>) get(path);
    }

    public Object uploadBinary(String path, byte[] data) throws IOException {
        return uploadBinary(path, new ByteArrayInputStream(data));
    }

    public Object uploadBinary(String path, InputStream file) {
        return autoDecode(doUpload(path, file));
    }

    public <T> T postFile(String path, File file) throws IOException {
        // The file stream is closed only after the response has been decoded, because the try
        // block covers the whole upload.
        try (InputStream in = new FileInputStream(file)) {
            return autoDecode(doUpload(path, in));
        }
    }


    /**
     * Uploads bypass doHTTP, so they set no extra headers and no Content-Type and make no debug
     * copy of the response. Enabling output makes HttpURLConnection send the request as a POST.
     */
    private InputStream doUpload(String path, InputStream file) {
        if (log.isDebugEnabled())
            log.debug("POST %s %s", path, file);

        try {
            URL url = new URL(getUrl() + path);
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setDoOutput(true);

            setCookies(con);

            Files.pipe(file, con.getOutputStream(), true);

            checkStatus(con);
            getCookiesFromResponse(con);

            return con.getInputStream();

        } catch (FileNotFoundException e) {
            throw new IllegalArgumentException("Error 404: POST" + path, e);
        } catch (Exception e) {
            throw ExceptionUtils.asRuntime(e);
        }
    }


    /**
     * The body is the fixed prefix data:application/zip;base64, followed by the Base64 text of the
     * bytes, with no Content-Type and no extra headers set.
     */
    public Object uploadBase64(String path, byte[] data) throws IOException {
        URL url = new URL(rootUrl + path);
        URLConnection con = url.openConnection();
        con.setDoOutput(true);

        setCookies(con);

        OutputStream out = con.getOutputStream();

        out.write("data:application/zip;base64,".getBytes());

        out.write(Base64.encode(data, false).getBytes());

        out.close();

        checkStatus((HttpURLConnection) con);// will throw exception if 400 etc.
        getCookiesFromResponse(con);

        String resp = new String(Files.readFully(con.getInputStream()));

        // Only a JSON object or array is expected; a plain-text reply makes the List parse fail
        // with a Jackson exception.
        if (resp.startsWith("{"))
            return mapper.readValue(resp, Map.class);
        else
            return mapper.readValue(resp, List.class);
    }

    protected void checkStatus(HttpURLConnection con) throws IOException {
        // Forces the request out and the status line to be read. After that, getErrorStream is
        // non-null only for an error status that carries a body, so an error with an empty body
        // passes this check.
        con.getResponseCode(); // trigger exceptions
        InputStream err = con.getErrorStream();

        if (err != null) {
            byte[] bytes = Files.readFully(err);
            String error = new String(bytes);

            // the server may respond with a map describing the error
            if (error.startsWith("{")) {
                // For example, a 400 with {"message":"bad id","stackTrace":"..."} becomes
                // HttpException(400, "bad id", "..."). Missing keys give nulls, and a value that
                // is not a string fails the cast.
                Map m = mapper.readValue(error, Map.class);
                throw new HttpException(con.getResponseCode(), (String) m.get("message"), (String) m.get("stackTrace"));
            } else
                throw new HttpException(con.getResponseCode(), error);
        }
    }

    public Object postJSON(String path, Object object) {
        // Bypasses createBody: the mapper always writes JSON, so even a String argument is sent
        // quoted as a JSON string.
        return autoDecode(doHTTP(path, out -> mapper.writeValue(out, object), JSON_CONTENT_TYPE, "POST", null));
    }


    /**
     * The caller's writer and reader control both directions independently of the tool's own
     * mapper.
     */
    public <T> T postJSON(String path, Object data, ObjectWriter writer, ObjectReader reader) {
        try {
            return reader.readValue(doHTTP(path, out -> writer.writeValue(out, data), JSON_CONTENT_TYPE, "POST", null));
        } catch (IOException e) {
            throw ExceptUtils.rethrow(e);
        }
    }

    public <T> T postJSON(String path, Object data, Class<T> cls) {
        try {
            return mapper.readValue(doHTTP(path, out -> mapper.writeValue(out, data), JSON_CONTENT_TYPE, "POST", null), cls);
        } catch (IOException e) {
            throw ExceptUtils.rethrow(e);
        }
    }

    public <T> T delete(String path) throws Exception {
        return autoDecode(doHTTP(path, null, "DELETE", null));
    }

    /**
     * With data, the body and Content-Type follow the same sniffing that the other object-based
     * verbs use.
     */
    public <T> T delete(String path, Object data) throws Exception {
        return autoDecode(doHTTP(path, data, "DELETE", null));
    }

    public int head(String path) throws Exception {
        return getResponseCode(path, "HEAD");
    }

    /**
     * Skips checkStatus, so error statuses come back as numbers instead of exceptions. Cookies are
     * still read, but extra headers are not sent.
     */
    public int getResponseCode(String path, String method) throws Exception {
        URL url = new URL(rootUrl + path);
        HttpURLConnection con = (HttpURLConnection) url.openConnection();
        con.setRequestMethod(method);

        setCookies(con);

        con.connect();
        getCookiesFromResponse(con);
        return con.getResponseCode();
    }


    // from now on additional configuration methods

    public void addHeader(String name, String value) {
        // A call with an existing name replaces the earlier value, and headers apply only to later
        // doHTTP requests on this instance.
        headers.put(name, value);
    }

    public void authBasic(String user, String password) {
        // For example, user "a" with password "b" encodes "a:b" to "Basic YTpi"; the bytes come
        // from the platform default charset.
        addHeader("Authorization", "Basic " + java.util.Base64.getEncoder().encodeToString((user + ":" + password).getBytes()));
    }

    public void setMapper(ObjectMapper mapper) {
        // Rejects null at once, since every JSON read and write in this tool goes through this
        // field.
        this.mapper = Objects.requireNonNull(mapper);
    }

    public List<HttpCookie> getCookies() {
        // Reflects the shared store, including cookies added by the default handler while it is
        // installed.
        return cookies.getCookieStore().getCookies();
    }

    public void addCookie(String name, String value) {
        if (log.isDebugEnabled())
            log.debug("Add cookie %s", name);

        HttpCookie cookie = new HttpCookie(name, value);
        cookie.setHttpOnly(true);
        cookie.setPath("/");
        // Version 0 makes setCookies render the cookie as plain name=value. Path "/" lets the
        // default handler, when installed, match it on any path under rootUrl.
        cookie.setVersion(0);
        cookies.getCookieStore().add(URI.create(rootUrl), cookie);
    }
}
