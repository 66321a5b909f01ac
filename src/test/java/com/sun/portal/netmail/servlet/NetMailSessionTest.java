package com.sun.portal.netmail.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Hashtable;

import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.servlet.ServletException;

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

    private final NetMailSession session = new NetMailSession();

    @Test
    public void mimeTextAndEncodedWordsAreDecoded() throws Exception {
        assertEquals("\u00e9t\u00e9 x", session.decodeMimeText("=?UTF-8?B?w6l0w6k=?= x"));
        assertEquals("a \u00e9t\u00e9 b", session.decodeMimeEncodedString("a =?UTF-8?B?w6l0w6k=?= b"));
        assertEquals("Re: \u00e9t\u00e9 news", session.decodeMimeEncodedString("Re: =?UTF-8?Q?=C3=A9t=C3=A9?= news"));
    }

    @Test
    public void parseAddressEncodesPersonalNamesInTheCharset() throws Exception {
        InternetAddress[] addresses = session.parseAddress("\"\u00c9mile\" <e@example.org>, b@example.org", "ISO-8859-1");
        assertEquals("=?ISO-8859-1?Q?=C9mile?=", addresses[0].getPersonal());
        assertEquals("b@example.org", addresses[1].getAddress());
    }

    @Test(expected = AddressException.class)
    public void parseAddressRefusesABadList() throws Exception {
        session.parseAddress("Bob <bob@example.org", "UTF-8");
    }

    @Test
    public void fixLongHeaderJoinsEscapedLineBreaks() throws Exception {
        MimeBodyPart part = new MimeBodyPart();
        part.setHeader("X-Long", "one\\\r\\\n two");
        session.fixLongHeader(part, "X-Long");
        assertEquals("one\r\n two", part.getHeader("X-Long")[0]);
    }

    @Test(expected = MessagingException.class)
    public void fixLongHeaderRefusesAMissingHeader() throws Exception {
        session.fixLongHeader(new MimeBodyPart(), "X-Long");
    }

    @Test
    public void encodeJavaStringEscapesNonAsciiAndControls() {
        assertEquals("a\\u00e9\\u0009b", NetMailSession.encodeJavaString("a\u00e9\tb"));
    }

    @Test
    public void getArgGivesTheDefaultAndRefusesMissingOrRepeated() throws Exception {
        Hashtable args = ParseQueryString.parse("one=1&two=a&two=b");
        assertEquals("1", session.getArg(args, "one", null));
        assertEquals("d", session.getArg(args, "none", "d"));
        for (String name : new String[] {"none", "two"}) {
            try {
                session.getArg(args, name, null);
                fail(name);
            } catch (ServletException expected) {
            }
        }
    }
}
