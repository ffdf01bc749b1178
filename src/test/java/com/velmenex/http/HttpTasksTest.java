/*
 * Tests both HttpTask kinds, OkHttp and Apache, against a loopback server that records each
 * request and answers 202 with "answer to " plus the path. mReceived is filled in arrival order,
 * so the assertions index it by the order in which each test sends requests. The last two tests
 * cover an untrusted certificate and the HttpDns rewrite.
 */
package com.velmenex.http;

import static com.velmenex.sdk.AccountSdkTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.velmenex.http.util.HttpTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.apache.http.NameValuePair;
import org.apache.http.entity.StringEntity;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.HttpDnsServer;
import standin.StandInHost;

@RunWith(RobolectricTestRunner.class)
public class HttpTasksTest {
    HttpServer mServer;
    String mBase;
    /** What the loopback server received: method, path, Host header and body of each request. */
    List<String> mReceived = new ArrayList<>();

    /**
     * Implements both listener interfaces, so one recorder serves either HttpTask kind.
     */
    static class Recorder implements com.velmenex.http.util.HttpListener, com.velmenex.mobile.http.HttpListener {
        List<String> mResponses = new ArrayList<>();
        int mCancels;

        @Override
        public void onResponse(String response) {
            mResponses.add(response);
        }

        @Override
        public void onCancelled() {
            mCancels++;
        }
    }

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which mBase then reads back.
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            mReceived.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
                    + exchange.getRequestHeaders().getFirst("Host") + " " + body);
            // /slow holds the answer for a second, which gives the cancel test time to cancel
            // while the request is in flight.
            if (exchange.getRequestURI().getPath().equals("/slow")) {
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
            }
            byte[] answer = ("answer to " + exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8);
            // 202 instead of 200 shows that getStatusCode reports the server's actual code rather
            // than a default.
            exchange.sendResponseHeaders(202, answer.length);
            OutputStream os = exchange.getResponseBody();
            os.write(answer);
            os.close();
        });
        mServer.start();
        mBase = "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    @After
    public void tearDown() {
        mServer.stop(0);
    }

    /**
     * Returns the first response; waitFor blocks until the listener has been called.
     */
    static String await(Recorder recorder) {
        waitFor(() -> !recorder.mResponses.isEmpty());
        return recorder.mResponses.get(0);
    }

    @Test
    public void okHttpTaskGetsAndPosts() {
        Recorder get = new Recorder();
        HttpTask task = new HttpTask(RuntimeEnvironment.getApplication());
        task.doGet(get, mBase + "/get");
        assertEquals("answer to /get", await(get));
        assertEquals(202, task.getStatusCode());

        Recorder post = new Recorder();
        new HttpTask(null).doPost(post, RequestBody.create(MediaType.parse("text/plain"), "raw body"), mBase + "/body");
        assertEquals("answer to /body", await(post));

        Recorder form = new Recorder();
        ArrayList<Pair<String, String>> pairs = new ArrayList<>();
        pairs.add(new Pair<>("name", "a b"));
        pairs.add(new Pair<>("id", "7"));
        new HttpTask(null).doPost(form, pairs, mBase + "/form");
        assertEquals("answer to /form", await(form));
        // Index 0 is the GET, so the raw post and the form post are at indexes 1 and 2.
        assertTrue(mReceived.get(1).startsWith("POST /body") && mReceived.get(1).endsWith(" raw body"));
        // OkHttp's form body encodes the space as %20, unlike the Apache form at '+'.
        assertTrue(mReceived.get(2).startsWith("POST /form") && mReceived.get(2).endsWith(" name=a%20b&id=7"));
    }

    @Test
    public void okHttpTaskCancelsAndGivesUp() {
        Recorder cancelled = new Recorder();
        HttpTask task = new HttpTask(null);
        task.doGet(cancelled, mBase + "/slow");
        // Cancels only after the server has recorded the request, so the cancel happens during the
        // call.
        waitFor(() -> !mReceived.isEmpty());
        task.cancel(true);
        waitFor(() -> cancelled.mCancels > 0);

        Recorder refused = new Recorder();
        mServer.stop(0);
        // With the server stopped, the connection is refused and the listener receives null
        // instead of onCancelled being called.
        new HttpTask(null).doGet(refused, mBase + "/get");
        assertEquals(null, await(refused));
        // The cancelled task reported exactly one cancel and no response, even after the slow
        // answer could have arrived.
        assertEquals(1, cancelled.mCancels);
        assertTrue(cancelled.mResponses.isEmpty());
    }

    @Test
    public void apacheHttpTaskGetsAndPosts() throws Exception {
        Recorder get = new Recorder();
        BasicHttpContext context = new BasicHttpContext();
        com.velmenex.mobile.http.HttpTask task = new com.velmenex.mobile.http.HttpTask(null);
        task.doGet(get, mBase + "/get", context);
        assertEquals("answer to /get", await(get));
        assertEquals(202, task.getStatusCode());
        // The client stored the request in the supplied context, which shows that doGet passed it
        // through.
        assertNotNull(context.getAttribute(ExecutionContext.HTTP_REQUEST));

        Recorder form = new Recorder();
        ArrayList<NameValuePair> pairs = new ArrayList<>();
        pairs.add(new BasicNameValuePair("name", "a b"));
        new com.velmenex.mobile.http.HttpTask(null).doPost(form, pairs, mBase + "/form");
        assertEquals("answer to /form", await(form));

        Recorder entity = new Recorder();
        new com.velmenex.mobile.http.HttpTask(null).doPost(entity, new StringEntity("raw body"), mBase + "/entity");
        assertEquals("answer to /entity", await(entity));
        assertTrue(mReceived.get(1).startsWith("POST /form") && mReceived.get(1).endsWith(" name=a+b"));
        assertTrue(mReceived.get(2).startsWith("POST /entity") && mReceived.get(2).endsWith(" raw body"));
    }

    @Test
    public void apacheHttpsGetToAnUntrustedCertificateAnswersNull() throws Exception {
        // keytool writes a fresh self-signed key pair to a temporary PKCS12 file, which is deleted
        // once it has been loaded.
        File store = new File(System.getProperty("java.io.tmpdir"), "self-signed-" + System.nanoTime() + ".p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "loopback", "-keyalg", "RSA", "-dname", "CN=127.0.0.1", "-storetype", "PKCS12",
                "-keystore", store.getPath(), "-storepass", "secret1", "-keypass", "secret1").inheritIO().start();
        assertEquals(0, keytool.waitFor());
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(store)) {
            keys.load(in, "secret1".toCharArray());
        }
        store.delete();
        KeyManagerFactory managers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        managers.init(keys, "secret1".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(managers.getKeyManagers(), null, null);
        // No handler context is registered; the certificate, which is not in the default trust
        // store, is what this test exercises.
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.start();

        Recorder secure = new Recorder();
        new com.velmenex.mobile.http.HttpTask(null).doGet(secure, "https://127.0.0.1:" + server.getAddress().getPort() + "/");
        assertEquals(null, await(secure));
        server.stop(0);
        // The failure shows up as a null response, not as a cancel.
        assertEquals(0, secure.mCancels);
    }

    @Test
    public void httpDnsSendsTheRequestToTheAnsweredAddress() throws Exception {
        String url = "http://localhost:" + mServer.getAddress().getPort() + "/named";
        StandInHost dns = new StandInHost().serve(HttpDnsServer.HOST, new HttpDnsServer().put("localhost", "127.0.0.1"));
        // Starting and stopping at once leaves the DNS service unreachable, so the first lookup
        // fails, nothing is cached and the request goes to "localhost" unchanged.
        dns.start().stop();
        Recorder down = new Recorder();
        new com.velmenex.mobile.http.HttpTask(null).doGet(down, url);
        assertEquals("answer to /named", await(down));
        // Without the rewrite, the client's own Host header keeps the port.
        assertEquals("GET /named localhost:" + mServer.getAddress().getPort() + " ", mReceived.get(0));

        // HttpDns did not cache the failed lookup, so this request asks again and gets 127.0.0.1.
        dns.start();
        Recorder up = new Recorder();
        new com.velmenex.mobile.http.HttpTask(null).doGet(up, url);
        assertEquals("answer to /named", await(up));
        dns.stop();
        // The rewritten request carries the bare name set by HttpUtils, without a port.
        assertEquals("GET /named localhost ", mReceived.get(1));
    }
}
