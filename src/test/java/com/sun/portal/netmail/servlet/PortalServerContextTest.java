/*
 * Exercises PortalServerContext through the running webapp: opening a session needs a signed-in
 * user, a session answers only its own user on its own HTTP session, an imap preference saved by
 * another session of that user shows as changed, and a NetMail session goes once its HTTP session
 * ends. INVALID is the start of the invalid-session page.
 */
package com.sun.portal.netmail.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.eclipse.jetty.server.session.SessionHandler;
import org.junit.BeforeClass;
import org.junit.Test;

public class PortalServerContextTest {
    static final String INVALID = "<title>NetMail</title></head>\n<body text=#000000 bgcolor=#FFFFFF>\n"
        + "Your NetMail session is not valid or has expired.";

    @BeforeClass
    public static void startWebApp() throws Exception {
        WebAppFixture.start();
    }

    @Test
    public void newSessionWithoutSignInIsRefused() throws Exception {
        WebAppFixture.Hit hit = new WebAppFixture.Browser(null).get("/NetMailServlet?nsid=newNetMailSession");
        assertTrue(hit.body, hit.body.contains(INVALID));
    }

    @Test
    public void sessionServesOnlyItsUserAndHttpSession() throws Exception {
        WebAppFixture.Browser alice = new WebAppFixture.Browser("alice");
        String nsid = alice.open();
        assertNotNull(WebAppFixture.session(nsid));
        WebAppFixture.Browser bob = new WebAppFixture.Browser("bob");
        // The second user borrows the first browser's cookie, so only the user differs from what
        // the context recorded.
        bob.cookie = alice.cookie;
        assertTrue(bob.get("/NetMailServlet?nsid=" + nsid + "&command=pab").body.contains(INVALID));
        WebAppFixture.Browser aliceElsewhere = new WebAppFixture.Browser("alice");
        // Same user but no cookie means a new HTTP session, so the id check refuses it, while the
        // owner is still served.
        assertTrue(aliceElsewhere.get("/NetMailServlet?nsid=" + nsid + "&command=pab").body.contains(INVALID));
        assertEquals(200, alice.get("/NetMailServlet?nsid=" + nsid + "&command=pab").status);
    }

    @Test
    public void imapChangeSavedByAnotherSessionIsSeen() throws Exception {
        WebAppFixture.Browser first = new WebAppFixture.Browser("bob");
        String nsid = first.open();
        first.get("/NetMailServlet?nsid=" + nsid + "&command=preferences");
        NetMailSession session = WebAppFixture.session(nsid);
        assertFalse(session.isIMAPAttributesChanged());
        WebAppFixture.Browser second = new WebAppFixture.Browser("bob");
        second.send("POST", "/NetMailServlet?nsid=" + second.open() + "&command=preferences",
                    "application/x-www-form-urlencoded", "imapServer=imap" + System.nanoTime());
        assertTrue(session.isIMAPAttributesChanged());
    }

    @Test
    public void sweepRemovesSessionWhoseHttpSessionEnded() throws Exception {
        WebAppFixture.Browser alice = new WebAppFixture.Browser("alice");
        String nsid = alice.open();
        SessionHandler sessions = WebAppFixture.webapp.getSessionHandler();
        // substring(11) strips the cookie name and its equals sign, leaving the value, which the
        // id manager maps to the handler's session id.
        sessions.getSession(sessions.getSessionIdManager().getId(alice.cookie.substring(11))).invalidate();
        Field lastCheck = NetMailServlet.class.getDeclaredField("lastSessionCheck");
        lastCheck.setAccessible(true);
        // Zeroes the private lastSessionCheck before a fresh open; the test then expects that hit
        // to have removed the NetMail session whose HTTP session was invalidated.
        lastCheck.setLong(WebAppFixture.servlet(), 0);
        new WebAppFixture.Browser("alice").open();
        assertNull(WebAppFixture.session(nsid));
    }
}
