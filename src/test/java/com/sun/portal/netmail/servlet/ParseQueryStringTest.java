/*
 * Checks ParseQueryString on query strings and on POST bodies read from a stream: repeated names
 * gather their values in order, plus signs and percent escapes are decoded, and malformed, null or
 * short input raises IllegalArgumentException.
 */
package com.sun.portal.netmail.servlet;

import static org.junit.Assert.assertArrayEquals;

import java.io.ByteArrayInputStream;
import java.util.Hashtable;

import javax.servlet.ReadListener;
import javax.servlet.ServletInputStream;

import org.junit.Test;

public class ParseQueryStringTest {

    /**
     * Wraps the string's bytes as a blocking ServletInputStream that is always ready, finished
     * once no bytes remain, and ignores read listeners.
     */
    private static ServletInputStream stream(String data) {
        final ByteArrayInputStream in = new ByteArrayInputStream(data.getBytes());
        return new ServletInputStream() {
            public int read() { return in.read(); }
            public boolean isFinished() { return in.available() == 0; }
            public boolean isReady() { return true; }
            public void setReadListener(ReadListener listener) { }
        };
    }

    @Test
    public void repeatedNamesGatherValuesAndEscapesAreDecoded() {
        Hashtable args = ParseQueryString.parse("a=1&b=x+y%C3%A9&a=2");
        assertArrayEquals(new String[] {"1", "2"}, (String[])args.get("a"));
        assertArrayEquals(new String[] {"x y\u00e9"}, (String[])args.get("b"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void tokenWithoutEqualsIsRefused() {
        ParseQueryString.parse("a=1&b");
    }

    @Test(expected = IllegalArgumentException.class)
    public void nullQueryIsRefused() {
        ParseQueryString.parse(null);
    }

    @Test
    public void postDataIsReadFromTheStream() {
        // The length 10 equals the ten characters of name=a%40b, so the whole body is read and %40
        // becomes @.
        Hashtable args = ParseQueryString.parsePostData(10, stream("name=a%40b"));
        assertArrayEquals(new String[] {"a@b"}, (String[])args.get("name"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void postDataEndingEarlyIsRefused() {
        // Twenty bytes are declared but only six arrive.
        ParseQueryString.parsePostData(20, stream("name=a"));
    }
}
