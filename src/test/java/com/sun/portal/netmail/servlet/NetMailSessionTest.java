package com.sun.portal.netmail.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class NetMailSessionTest {
    private final WebAppFixture.Browser alice = new WebAppFixture.Browser("alice");

    @BeforeClass
    public static void startWebApp() throws Exception {
        WebAppFixture.start();
    }

    @Test
    public void stringsInQueryAndPathForm() throws Exception {
        String nsid = alice.open();
        WebAppFixture.Hit hit = alice.get("/NetMailServlet?nsid=" + nsid + "&command=strings");
        assertEquals("text/plain;charset=utf-8", hit.contentType);
        assertTrue(hit.body, hit.body.contains("ns.a=NetMail\n"));
        hit = alice.get("/NetMailServlet/nsid=" + nsid + "&command=strings/strings");
        assertTrue(hit.body, hit.body.contains("ns.a=NetMail\n"));
    }

    @Test
    public void postedPreferencesSeenByAnotherSessionOfTheUser() throws Exception {
        WebAppFixture.Hit hit = alice.send("POST", "/NetMailServlet?nsid=" + alice.open() + "&command=preferences",
                                           "application/x-www-form-urlencoded", "sort=date&signature=%C3%A9t%C3%A9+bye");
        assertEquals("result=true\n", hit.body);
        WebAppFixture.Browser other = new WebAppFixture.Browser("alice");
        String body = other.get("/NetMailServlet?nsid=" + other.open() + "&command=preferences").body;
        assertTrue(body, body.contains("sort=date\n"));
        assertTrue(body, body.contains("signature=\\u00e9t\\u00e9 bye\n"));
    }

    @Test
    public void addressBookRoundTrip() throws Exception {
        String nsid = alice.open();
        alice.send("POST", "/NetMailServlet?nsid=" + nsid + "&command=pab",
                   "application/x-netmail-data", "bob=bob%40example.org");
        assertEquals("bob=bob@example.org\n", alice.get("/NetMailServlet?nsid=" + nsid + "&command=pab").body);
    }

    @Test
    public void exitEndsTheSession() throws Exception {
        String nsid = alice.open();
        WebAppFixture.Hit hit = alice.get("/NetMailServlet?nsid=" + nsid + "&command=exit");
        assertTrue(hit.contentType, hit.contentType.startsWith("text/html"));
        assertTrue(hit.body, hit.body.contains("<title>NetMail</title>"));
        hit = alice.get("/NetMailServlet?nsid=" + nsid + "&command=strings");
        assertTrue(hit.body, hit.body.contains(PortalServerContextTest.INVALID));
    }

    @Test
    public void unknownCommandFails() throws Exception {
        String nsid = alice.open();
        WebAppFixture.Hit hit = alice.get("/NetMailServlet?nsid=" + nsid + "&command=bogus");
        assertEquals(500, hit.status);
        assertTrue(hit.body, hit.body.contains("I18NTHIS"));
        hit = alice.send("POST", "/NetMailServlet?nsid=" + nsid + "&command=bogus", "text/plain", "a=b");
        assertEquals(500, hit.status);
    }
}
