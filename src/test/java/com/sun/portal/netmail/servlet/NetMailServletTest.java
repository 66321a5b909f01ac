/*
 * Drives the servlet over HTTP with a browser that sends no credentials, checking the welcome
 * page, the error for a query that lacks nsid, and the timeout reply to data posted under an nsid
 * that no session holds.
 */
package com.sun.portal.netmail.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class NetMailServletTest {
    private final WebAppFixture.Browser anonymous = new WebAppFixture.Browser(null);

    @BeforeClass
    public static void startWebApp() throws Exception {
        WebAppFixture.start();
    }

    @Test
    public void welcomePageWithoutArguments() throws Exception {
        WebAppFixture.Hit hit = anonymous.get("/NetMailServlet");
        assertEquals(200, hit.status);
        assertTrue(hit.body, hit.body.contains("Welcome to NetMail."));
    }

    @Test
    public void queryWithoutNsidIsABadRequest() throws Exception {
        WebAppFixture.Hit hit = anonymous.get("/NetMailServlet?command=x");
        assertEquals(500, hit.status);
        assertTrue(hit.body, hit.body.contains("bad request query string: command=x"));
    }

    @Test
    public void netmailDataPostToUnknownSessionTimesOut() throws Exception {
        // nsid 0123 names no NetMail session, so the reply carries the timeout content type and
        // the same invalid-session page the context tests look for.
        WebAppFixture.Hit hit = anonymous.send("POST", "/NetMailServlet?nsid=0123&command=pab",
                                               "application/x-netmail-data", "a=b");
        assertEquals("application/x-netmail-timeout", hit.contentType);
        assertTrue(hit.body, hit.body.contains(PortalServerContextTest.INVALID));
    }
}
