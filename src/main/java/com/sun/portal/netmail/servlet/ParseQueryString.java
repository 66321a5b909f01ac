package com.sun.portal.netmail.servlet;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.servlet.ServletInputStream;

/**
 * Parses an HTTP query string. Query strings are of the form like
 *
 * http://host.example:80/servlets/XX?CMD=add1&CT=personal&id=0
 *
 *
 */

public class ParseQueryString {


    /**
     * Returns query arguments (name/value pairs) as an already parsed Hashtable.
     *
     * @param query QueryString. Eg. "CMD=add&CT=all&ID=0&SID=2"
     *
     * @return query arguments inserted into a Hashtable as name/value pairs
     *
     * @exception IllegalArgumentException if query string is improper
     *
     */
    static public Hashtable parse(String query) {
        Hashtable queryArgs=null;
        StringBuffer sbuf = new StringBuffer();
        String token;
        String paramName;
        String paramvalue;
        String[] valueStringArray;
         
        if (query == null)  
            throw new IllegalArgumentException ("NULL Query String received.");

        queryArgs = new Hashtable(); 
       
        for(StringTokenizer st = new StringTokenizer(query, "&"); st.hasMoreTokens(); )
        {
            token = st.nextToken();
            int equalsPos = token.indexOf('=');
            if (equalsPos == -1)
                throw new IllegalArgumentException ("Improper query string - "+token);

            paramName = ParseQueryString.parseName(token.substring(0, equalsPos), sbuf);
            paramvalue = ParseQueryString.parseName(token.substring(equalsPos+1, token.length()), sbuf);

            if (queryArgs.containsKey(paramName)) {
                String str[]= (String [])queryArgs.get(paramName);
                valueStringArray = new String[str.length+1];
                for(int i=0; i<str.length; i++)
                 valueStringArray[i]=str[i];
                valueStringArray[str.length] = paramvalue;
            }
            else {
                valueStringArray = new String[1];
                valueStringArray[0]=paramvalue;
            }
            queryArgs.put(paramName,valueStringArray);
            
        } 
        return queryArgs;
    }

    /** 
     * Parses a HTTP post request containing an encoded data. The
     * post data is parsed and returned as a Hashtable that contains
     * parameter name/value pairs.
     *
     * @param contentLength Same as the 'content-length' HTTP request
     * header.
     *
     * @param sis HTTP input stream.
     * 
     * @return Parsed parameter name/value pairs inserted into a
     * Hashtable.
     *
     * @exception IllegalArgumentException If 'sis' is null, or IO
     * error when reading 'sis'.
     */
    static public Hashtable parsePostData(int contentLength,
					  ServletInputStream sis) {
	if (contentLength<=0)
	    return new Hashtable();

	if (sis == null)
	    throw new IllegalArgumentException ("ParseQueryString: Input stream is NULL.");

	// Read form data from 'sis'.
	byte[] b = new byte[contentLength];
	int totalRead=0;
	int lastRead=0;
	try {
	    while (true) {
		if ((lastRead = sis.read(b, totalRead, contentLength - totalRead)) > 0) {
		    totalRead += lastRead;
		    if (contentLength - totalRead <= 0) {
			break;
		    }
		} 
		else  // end of stream reached, or IO error occurred.
		    throw new IllegalArgumentException ("ParseQueryString: IO error");
	    }
	}
	catch (IOException ex) {
	    throw new IllegalArgumentException (ex.getMessage());
	}

	// Parse form data as a standard HTTP query string.
	try {
	    return parse (new String(b, 0, totalRead, "ISO-8859-1"));
	}
	catch (UnsupportedEncodingException uex) {
	    throw new IllegalArgumentException (uex.getMessage());
	}
    }

    /* Decode possible either '+' or the %XY pattern characters in <i>name</i>. 
     */  
    private static String parseName(String name, StringBuffer sbuf)
    {
        boolean anyEscape = false;
	try {
        char current = 0; // decoded character
        sbuf.setLength(0);
        int i = 0;
        int len = name.length();
	String urlDecodeEnc = "UTF8";

        while (i < len)
        {
            current = name.charAt(i);
            switch (current)
            {
	    case '%':		
		try {
		    byte[] b = new byte[(len - i) / 3]; // upper bound on escaped bytes
		    int bi = 0;                            // index into 'b'
		    while ((i + 2 < len) && current == '%') {
			b[bi++] = (byte)Integer.parseInt(name.substring(i + 1, i + 3), 16); 
			i += 3;
			if (i < len)
			    current = name.charAt(i);
		    }

		    if ((i < len) && (current == '%'))
			throw new IllegalArgumentException("ParseQueryString: Incomplete trailing escape (%) pattern");
		    
		    sbuf.append(new String(b, 0, bi, urlDecodeEnc));
		} 
		catch (NumberFormatException e) {
		    throw new IllegalArgumentException ("Illegal hex characters in escape(%) pattern - " + e.getMessage());
		}	    	 
		catch (StringIndexOutOfBoundsException e) {
                    // append the remaining characters as they are
                    String rest = name.substring(i);
                    sbuf.append(rest);
                    if (rest.length() == 2) 
                        i++;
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
        return  anyEscape ? sbuf.toString() : name;
	} catch (UnsupportedEncodingException e) {
	    e.printStackTrace();
	    return name;
	}
    }
}
