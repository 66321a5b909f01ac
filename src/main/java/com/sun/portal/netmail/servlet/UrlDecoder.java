package com.sun.portal.netmail.servlet;

import java.io.UnsupportedEncodingException;

/**
 * Decodes URL encoded strings ('+' and %XY escapes)
 * using a given character set encoding.
 *
 */
public class UrlDecoder {

    /**
     * Decodes the given string; returns it unchanged on any error.
     *
     * @param s the <code>String</code> to translate.
     * @param enc character set encoding type
     * @return the newly constructed <code>String</code> with decoded characters
     *
     */
    public static String decode(String s, String enc) {
	try {
	    boolean anyEscape = false;
	    StringBuffer sbuf = new StringBuffer();
	    int len = s.length();
	    int i = 0;
	    char current = 0; // decoded character
	    if (enc.length() == 0) 
		throw new UnsupportedEncodingException("UrlDecoder: empty string enc parameter");

	    while (i < len) {
		current = s.charAt(i);
		switch (current) {
		case '%':		
		    try {
			byte[] b = new byte[(len - i) / 3]; // upper bound on escaped bytes
			int bi = 0;                            // index into 'b'
			while ((i + 2 < len) && current == '%') {
			    b[bi++] = (byte)Integer.parseInt(s.substring(i + 1, i + 3), 16); 
			    i += 3;
			    if (i < len)
				current = s.charAt(i);
			}

			if ((i < len) && (current == '%'))
			    throw new IllegalArgumentException("UrlDecoder: Incomplete trailing escape (%) pattern");
		    
			sbuf.append(new String(b, 0, bi, enc));
		    } catch (NumberFormatException e) {
			throw new IllegalArgumentException("UrlDecoder: Illegal hex characters in escape (%) pattern - " + e.getMessage());
		    }	    	 
		    anyEscape = true;
		    break;

		case '+':
		    sbuf.append(' ');
		    i++;
		    anyEscape = true;
		    break;

		default:
		    sbuf.append(current);
		    i++;
		    break;
		}
	    }
	    return (anyEscape ? sbuf.toString() : s);
	} catch (Exception e) {
	    e.printStackTrace();
	    return s;
	}
    }

}
