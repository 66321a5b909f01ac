/*
 * Runs the webapp once in embedded Jetty for every test class and gives tests two ways in: a
 * Browser sends real HTTP requests to the loopback port, while servlet() and session() reach into
 * the running NetMailServlet by reflection. start must run before any Browser call or lookup,
 * since both read port and webapp. A Browser carries one user's Basic credentials, or none, and
 * the last session cookie it was given.
 */
package com.sun.portal.netmail.servlet;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.Base64;
import java.util.Hashtable;

import org.eclipse.jetty.security.HashLoginService;
import javax.servlet.Servlet;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletHolder;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * The webapp in embedded Jetty, from the project's web.xml and the realm
 * file of stubs/, on a free loopback port; started once for all tests.
 * A Browser sends hits as one user (or none), keeping its session cookie.
 */
class WebAppFixture {
    static WebAppContext webapp;
    static int port;

    static synchronized void start() throws Exception {
        // Several test classes call start; with synchronized and this check, the server is built
        // once per JVM and later calls return at once.
        if (webapp != null)
            return;
        // Port 0 asks for any free port; the real one is read after start.
        Server server = new Server(new InetSocketAddress("127.0.0.1", 0));
        server.addBean(new HashLoginService("NetMail", "stubs/realm.properties"));
        WebAppContext context = new WebAppContext("src/main/webapp", "/");
        // Loads classes from the test class path first, so the NetMailServlet and NetMailSession
        // inside the webapp are the same classes the casts below expect.
        context.setParentLoaderPriority(true);
        server.setHandler(context);
        server.start();
        port = server.getURI().getPort();
        webapp = context;
    }

    static NetMailServlet servlet() throws Exception {
        Servlet servlet = webapp.getServletHandler().getServlet("NetMailServlet").getServlet();
        // The holder hands back a ServletHolder.Wrapper, and getWrapped gives the NetMailServlet
        // instance itself.
        return (NetMailServlet)((ServletHolder.Wrapper)servlet).getWrapped();
    }

    /** The NetMail session that the servlet holds under nsid, or null. */
    static NetMailSession session(String nsid) throws Exception {
        Field sessions = NetMailServlet.class.getDeclaredField("sessions");
        sessions.setAccessible(true);
        // The private sessions table maps each nsid to its NetMailSession; an unknown nsid gives
        // null.
        return (NetMailSession)((Hashtable)sessions.get(servlet())).get(nsid);
    }

    static class Hit {
        int status;
        String contentType;
        String body;
    }

    static class Browser {
        final String user;
        String cookie;

        Browser(String user) {
            this.user = user;
        }

        /** Opens a new NetMailSession and gives its nsid. */
        String open() throws IOException {
            String body = get("/NetMailServlet?nsid=newNetMailSession").body;
            assertTrue(body, body.startsWith("nsid="));
            // A reply such as nsid=abc followed by a newline becomes abc after trim and dropping
            // the five characters of nsid=.
            return body.trim().substring(5);
        }

        Hit get(String path) throws IOException {
            return send("GET", path, null, null);
        }

        Hit send(String method, String path, String contentType, String body) throws IOException {
            HttpURLConnection c = (HttpURLConnection)new URL("http://127.0.0.1:" + port + path).openConnection();
            c.setRequestMethod(method);
            // Basic credentials built from the user name, which the realm file must accept; an
            // anonymous Browser sends none.
            if (user != null)
                c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
                                     .encodeToString((user + ":" + user + "-secret").getBytes("UTF-8")));
            if (cookie != null)
                c.setRequestProperty("Cookie", cookie);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", contentType);
                try (OutputStream out = c.getOutputStream()) {
                    out.write(body.getBytes("UTF-8"));
                }
            }
            Hit hit = new Hit();
            hit.status = c.getResponseCode();
            hit.contentType = c.getContentType();
            String setCookie = c.getHeaderField("Set-Cookie");
            if (setCookie != null)
                cookie = setCookie.split(";")[0];
            // HttpURLConnection throws from getInputStream on error statuses, so those bodies come
            // from getErrorStream, which can be null; the loop then leaves the body empty.
            try (InputStream in = hit.status < 400 ? c.getInputStream() : c.getErrorStream()) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buf = new byte[4096];
                for (int n; in != null && (n = in.read(buf)) > 0; )
                    bytes.write(buf, 0, n);
                hit.body = bytes.toString("UTF-8");
            }
            return hit;
        }
    }
}
