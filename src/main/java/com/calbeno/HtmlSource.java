package com.calbeno;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * One web page. Plain mode reads it over HTTP (jsoup). Rendering mode (new HtmlSource(url, true))
 * loads it in a WebView, runs scripts in it and reads back the rendered HTML; its methods wait for
 * the WebView, so they are called off the main thread.
 */
public class HtmlSource {

    private static final int TIMEOUT = 30000;
    private static final String USER_AGENT = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/81.0.4044.138 Safari/537.36";

    private final String url;
    private final String referer;
    private final boolean rendering;
    private WebView webView;
    private volatile CountDownLatch pageLoaded = new CountDownLatch(0);
    private volatile CountDownLatch dataReceived = new CountDownLatch(0);
    private volatile String data;

    public HtmlSource(String url) {
        this(url, null, false);
    }

    public HtmlSource(String url, String referer) {
        this(url, referer, false);
    }

    /**
     * rendering: getDocument reads the page through the WebView.
     */
    public HtmlSource(String url, boolean rendering) {
        this(url, null, rendering);
    }

    private HtmlSource(String url, String referer, boolean rendering) {
        this.url = url;
        this.referer = referer;
        this.rendering = rendering;
    }

    private Connection connect() {
        Connection connection = Jsoup.connect(url).timeout(TIMEOUT).userAgent(USER_AGENT)
                .ignoreContentType(true).followRedirects(true).maxBodySize(0);
        if (referer != null && !referer.isEmpty()) connection.referrer(referer);
        return connection;
    }

    public Document getDocument() throws IOException, InterruptedException, JSONException {
        return rendering ? loadRendered() : connect().get();
    }

    public Document fetchDocument() throws IOException, InterruptedException, JSONException {
        return getDocument();
    }

    public Document loadDocument() throws IOException, InterruptedException, JSONException {
        return getDocument();
    }

    /**
     * The page as text: the parsed page's text when html is true, else the body as sent.
     */
    public String getText(boolean html) throws IOException, InterruptedException, JSONException {
        return html ? getDocument().text() : connect().execute().body();
    }

    /**
     * Posts a form-encoded body and returns the answer.
     */
    public String post(String body) throws IOException {
        return connect().method(Connection.Method.POST).requestBody(body).execute().body();
    }

    /**
     * Gets the page with the given Cookie header value and returns its body.
     */
    public String fetch(String cookie) throws IOException {
        Connection connection = connect();
        if (cookie != null && !cookie.isEmpty()) connection.header("Cookie", cookie);
        return connection.execute().body();
    }

    // ---- rendering mode ----

    public Document loadRendered() throws InterruptedException, JSONException {
        loadUrl(url);
        return Jsoup.parse(html(), url);
    }

    public Document getWebDocument() throws InterruptedException, JSONException {
        return loadRendered();
    }

    /**
     * Loads address in this page's WebView and waits until it has finished loading.
     */
    public void loadUrl(String address) throws InterruptedException {
        load(address, null);
    }

    public void runScript(String script) {
        onMain(() -> webView().evaluateJavascript(script, null));
    }

    /**
     * Reads the rendered HTML every half second until it contains marker or the time is up.
     */
    public Document waitForContent(String marker) throws InterruptedException, JSONException {
        long end = System.currentTimeMillis() + TIMEOUT;
        String html = html();
        while (!html.contains(marker) && System.currentTimeMillis() < end) {
            Thread.sleep(500);
            html = html();
        }
        return Jsoup.parse(html, url);
    }

    /**
     * Loads the page (sending referer when given), runs script in it and returns the page once it
     * contains marker.
     */
    public Document renderWithScript(String marker, String referer, String script) throws InterruptedException, JSONException {
        load(url, referer);
        runScript(script);
        return waitForContent(marker);
    }

    /**
     * Runs script in the loaded page, which hands its answer to window.JSFunction.setData, and
     * returns the link in that answer that starts with prefix ("" when there is none).
     */
    public String evaluate(String prefix, String script) throws InterruptedException {
        data = null;
        dataReceived = new CountDownLatch(1);
        runScript(script);
        dataReceived.await(TIMEOUT, TimeUnit.MILLISECONDS);
        String answer = data == null ? "" : data;
        int start = answer.indexOf(prefix);
        return start < 0 ? "" : answer.substring(start).split("[\"'\\s<>]")[0];
    }

    public void close() {
        onMain(() -> {
            if (webView != null) webView.destroy();
            webView = null;
        });
    }

    private void load(String address, String referer) throws InterruptedException {
        Map<String, String> headers = new HashMap<>();
        if (referer != null && !referer.isEmpty()) headers.put("Referer", referer);
        pageLoaded = new CountDownLatch(1);
        onMain(() -> webView().loadUrl(address, headers));
        pageLoaded.await(TIMEOUT, TimeUnit.MILLISECONDS);
    }

    /**
     * The rendered page's HTML; evaluateJavascript hands it back as a JSON string literal.
     */
    private String html() throws InterruptedException, JSONException {
        CountDownLatch done = new CountDownLatch(1);
        String[] result = {null};
        onMain(() -> webView().evaluateJavascript("document.documentElement.outerHTML", value -> {
            result[0] = value;
            done.countDown();
        }));
        done.await(TIMEOUT, TimeUnit.MILLISECONDS);
        if (result[0] == null || result[0].equals("null")) return "";
        return new JSONArray("[" + result[0] + "]").getString(0);
    }

    /**
     * Made on the main thread, like every call on it.
     */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    private WebView webView() {
        if (webView == null) {
            webView = new WebView(MyApplication.getAppContext());
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setDomStorageEnabled(true);
            webView.getSettings().setUserAgentString(USER_AGENT);
            webView.addJavascriptInterface(this, "JSFunction");
            webView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String address) {
                    pageLoaded.countDown();
                }
            });
        }
        return webView;
    }

    @JavascriptInterface
    public void setData(String value) {
        data = value;
        dataReceived.countDown();
    }

    private static void onMain(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper()) task.run();
        else new Handler(Looper.getMainLooper()).post(task);
    }
}
