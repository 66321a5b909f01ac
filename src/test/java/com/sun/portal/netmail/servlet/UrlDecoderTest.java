/*
 * Checks that UrlDecoder turns plus into space and decodes escapes in the given charset, é being
 * %E9 in ISO-8859-1 and %C3%A9 in UTF-8, and returns the input unchanged on a bad escape or an
 * empty charset.
 */
package com.sun.portal.netmail.servlet;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UrlDecoderTest {

    @Test
    public void plusAndEscapesAreDecodedInTheCharset() {
        assertEquals("x y\u00e9", UrlDecoder.decode("x+y%E9", "ISO-8859-1"));
        assertEquals("x y\u00e9", UrlDecoder.decode("x+y%C3%A9", "UTF-8"));
    }

    @Test
    public void illegalEscapeOrEmptyCharsetGivesTheStringBack() {
        assertEquals("a+%zz", UrlDecoder.decode("a+%zz", "UTF-8"));
        assertEquals("a+b", UrlDecoder.decode("a+b", ""));
    }
}
