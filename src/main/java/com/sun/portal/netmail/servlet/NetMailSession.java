/*
 * Holds one user's session for NetMailServlet and hands most context work to a NetMailContext. The
 * servlet creates it by reflection, calls setOwner, then setContext, which links session and
 * context both ways; after that, the context-interface methods here mostly forward to that
 * context. doGet and doPost read the "command" argument and answer in plain text: key=value lines
 * escaped by encodeJavaString, or one "result=" line. The servlet stores the session under getId,
 * refreshes lastAccessed on each accepted request, and calls determineHTMLCharset once at
 * creation, before any reply uses getHTMLCharset.
 */
package com.sun.portal.netmail.servlet;

import com.iplanet.am.util.AMClientDetector;
import com.iplanet.services.cdm.Client;
import com.iplanet.services.cdm.ClientException;
import com.sun.portal.netmail.protocol.Preferences;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeUtility;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 *  NetMailSession, handling servlet calls for one user session
    and delegating context operations to its NetMailContext.
 */

class NetMailSession implements NetMailContext {
        /**
         * Set by the servlet before setContext; getServlet returns it for the exit command and
         * getStaticUrl.
         */
        NetMailServlet owner;
        /**
         * Must be set through setContext before any forwarding method runs, or those calls throw
         * NullPointerException.
         */
        NetMailContext context;
        /**
         * Milliseconds from System.currentTimeMillis, written by the servlet; its idle check
         * compares this with its check interval.
         */
        long lastAccessed;
        /**
         * Static, so one generator serves the id of every session.
         */
        private static final SecureRandom idGenerator = new SecureRandom();
        /**
         * Assigned at construction, so the key the servlet uses in its session table stays the
         * same for the whole session.
         */
        private final String id = newId();

        /**
         * Turns 16 random bytes into 32 lowercase hex digits, high nibble first.
         */
        private static String newId() {
                byte[] bytes = new byte[16];
                idGenerator.nextBytes(bytes);
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < bytes.length; i++) {
                        // The mask drops the sign bits that the shift brings in: byte 0xA3 is -93,
                        // -93 >> 4 is -6, and -6 & 0xf is 10, so the byte gives 'a' then '3'.
                        sb.append(Character.forDigit((bytes[i] >> 4) & 0xf, 16));
                        sb.append(Character.forDigit(bytes[i] & 0xf, 16));
                }
                return sb.toString();
        }

        void setLastAccessed(long t) { lastAccessed = t; }
        long getLastAccessed() { return lastAccessed; }
        /**
         * Sets the servlet that owns this session.
         */
        void setOwner(NetMailServlet owner) {
                this.owner = owner;
        }
        
        /**
         * Sets the context implementation to use in this session.
         */
        void setContext(NetMailContext context) { 
                this.context = context;
                // The context gets a back-reference, so each side can reach the other after this
                // call.
                this.context.setSession(this);
        }
        
        /**
         * Session ID.  A random 128-bit value in hexadecimal, generated
         * once when the session is created.
         */
        String getId() {
                return id;
        }
        
        /**
         * Get the owner servlet of this session.
         */
        NetMailServlet getServlet() {
                return owner;
        }
        
        /**
         * Session call interface assuming a GET request.
         */
        public void doGet(HttpServletRequest request, Hashtable args,
                          HttpServletResponse response) 
                          throws ServletException, IOException {
                // A missing command becomes ""; a command given more than once makes getArg throw
                // ServletException.
                String command = getArg(args, "command", "");
                // The exit page is written first; removeSession then calls close and drops this
                // session from the servlet's table.
                if (command.equals("exit")) {
                        response.setContentType("text/html; charset=" + getHTMLCharset());
                        response.getWriter().println(getExitHTML());
                        getServlet().removeSession(this);
                        return;
                }
                // The content type is set before getWriter so the writer uses the charset; that
                // charset is the one stored by determineHTMLCharset.
                response.setContentType("text/plain; charset=" + getHTMLCharset());
                PrintWriter out = response.getWriter();
                // An empty command returns the id as "nsid=..."; "strings" dumps the bundle for
                // the user's locale; any other unknown command throws.
                if (command.equals(""))
                        out.println("nsid="+getId());
                else if (command.equals("strings"))
                        printResourceBundle(out, ResourceBundle.getBundle(
                                PortalServerContext.BUNDLE, getUserLocale()));
                else if (command.equals("preferences"))
                        printHashtable(out, loadPreferences());
                else if (command.equals("pab"))
                        printHashtable(out, loadPab());
                else
                        throw new ServletException("I18NTHIS");
        }
        
        /**
         * Session call interface assuming a POST request.
         */
        public void doPost(HttpServletRequest request, Hashtable args,
                           HttpServletResponse response)
                           throws ServletException, IOException {
                // Only "preferences" and "pab" are accepted; the save result is reported as
                // "result=true" or "result=false".
                String command = getArg(args, "command", "");
                boolean result;
                // readFields returns the same table it was given, so the cast back to Preferences
                // holds; passing it as a Hashtable also means Preferences is a Hashtable.
                if (command.equals("preferences"))
                        result = savePreferences((Preferences)readFields(request, new Preferences()));
                else if (command.equals("pab"))
                        result = savePab(readFields(request, new Hashtable()));
                else
                        throw new ServletException("I18NTHIS");
                response.setContentType("text/plain; charset=" + getHTMLCharset());
                response.getWriter().println("result="+result);
        }
        
        /**
         * Puts the form fields of a POST body into the table, one value a name.
         */
        Hashtable readFields(HttpServletRequest request, Hashtable fields)
                throws ServletException, IOException {
                // Returns an empty table when the length is zero or negative; otherwise reads
                // exactly that many bytes, decodes them as ISO-8859-1 and parses them, throwing
                // IllegalArgumentException on a short read.
                Hashtable data = ParseQueryString.parsePostData(request.getContentLength(),
                                                                request.getInputStream());
                Enumeration names = data.keys();
                while (names.hasMoreElements()) {
                        String name = (String)names.nextElement();
                        // Names come from the parsed table, so a value is never missing, but a
                        // field sent twice has two values and getArg throws, failing the whole
                        // POST.
                        fields.put(name, getArg(data, name, null));
                }
                return fields;
        }
        
        /**
         * Convenience method that returns a String corresponding to the
         * values contained in the Hashtable parameter for the specified key.
         */
        String getArg(Hashtable args, String argName, String locDefault) 
                throws ServletException {
                String[] argVal;
                // A missing name returns locDefault when one is given; with a null default it
                // falls through and throws.
                if ((argVal = (String[])args.get(argName)) == null) {
                        if (locDefault != null)
                                return locDefault;
                }
                // A value array not of length one throws even when a default was given, e.g.
                // command=a&command=b.
                if (argVal == null || argVal.length != 1) {
                        throw new ServletException("bad argument list: "+
                                                   "name="+argName);
                }
                return argVal[0];
        }
        
        /**
         * Use JavaMail to decode MIME-encoded text.
         */
        String decodeMimeText(String s) 
                throws UnsupportedEncodingException {
                // Null passes through; otherwise JavaMail decodes every encoded word in the text.
                if (s == null)
                        return null;
                return MimeUtility.decodeText(s);
        }
        
        /**
         * Decodes the first B or Q encoded word in the string,
         * keeping the text before and after it.
         */  
        public String decodeMimeEncodedString(String mimeStr) {
                String result;
                try {
                        int start = mimeStr.indexOf("=?");
                        if (start != -1) {
                                // The "?=" search starts after the charset's '?' and the encoding
                                // letter's '?', so a "?=" inside the charset is skipped. For "Re:
                                // =?ISO-8859-1?Q?abc?= !": start 4, the '?'s sit at 16 and 18, end
                                // is 22, word is chars 4 to 23, suffix " !".
                                int end = mimeStr.indexOf("?=", mimeStr.indexOf('?', mimeStr.indexOf('?', start + 2) + 1) + 1);
                                String prefix = mimeStr.substring(0, start);
                                String word = mimeStr.substring(start, end + 2);
                                String suffix = mimeStr.substring(end + 2);
                                String decoded = MimeUtility.decodeWord(word);
                                result = prefix + decoded + suffix;
                        } else {
                                result = mimeStr;
                        }
                } catch (Exception e) {
                        // Any failure, from the index arithmetic, decodeWord or a null input,
                        // returns the input unchanged.
                        result = mimeStr;
                }
                return result;
        }
        
        /**
         * Parse a RFC 822 format list of addresses and encode the PERSONAL 
         * names to the MIME encoding. The charset information is 
         * passed in as a parameter to this method. This 
         * assumes the PERSONAL names are all of the charset passed in.
         * 
         * @return an array of parsed addresses
         * @exception AddressException if the parse failed
         */
        InternetAddress[] parseAddress(String addressStr, String charset)
                throws AddressException {
                // A syntax error raises AddressException to the caller before any name is encoded.
                InternetAddress[] addresses = InternetAddress.parse(addressStr);
                
                // Encode the PERSONAL names
                for (int i = 0; i < addresses.length; i++) {
                        String personal = addresses[i].getPersonal();
                        if (personal != null) {
                                try {
                                        // With a null encoding JavaMail chooses B or Q itself; if
                                        // encoding fails, the name stays as parsed.
                                        addresses[i].setPersonal(MimeUtility.encodeText(personal, charset, null));
                                } catch (Exception ee) {
                                        // Keep the original name if encoding fails
                                }
                        }
                }
                return addresses;
        }
        
        
        /**
         * Output in key=value format to print writer
         * for all objects in the ResourceBundle rb.
         */
        void printResourceBundle(PrintWriter out, ResourceBundle rb) {
                // getKeys also lists keys from parent bundles, so inherited strings are printed
                // too.
                Enumeration resources = rb.getKeys();
                while (resources.hasMoreElements()) {
                        String key = (String)resources.nextElement();
                        String val = rb.getString(key);
                        out.println(key+"="+encodeJavaString(val));
                }
        }
        
        /**
         * Output in key=value format to print writer
         * for all entries of the Hashtable.
         */
        void printHashtable(PrintWriter out, Hashtable table) {
                Enumeration keys = table.keys();
                while (keys.hasMoreElements()) {
                        String key = (String)keys.nextElement();
                        // Lines come out in Hashtable order, not sorted; each value is cast to
                        // String.
                        out.println(key+"="+encodeJavaString((String)table.get(key)));
                }
        }
        
        public static String encodeJavaString(String s) {
                        StringBuffer tmp = new StringBuffer();
                        for (int i = 0; i < s.length(); i++) {
                                char c = s.charAt(i);
                                int val = c;
                                // Characters below space or above 0x7F become six-character
                                // escapes; 0x7F itself stays as it is.
                                if (val < ' ' || val > '\u007f') {
                                        tmp.append("\\u");
                                        // automatic pad out to 4
                                        for (int j = 4; j > 0; j--) {
                                                tmp.append(Character.forDigit((val & 0xf000) >> 12, 16));
                                                val = val << 4;
                                        }
                                } else {
                                        tmp.append(c);
                                }
                        }
                        return(tmp.toString());
        }
        
        /* I18N CONTEXT OVERRIDES */
        
        public void setSession(NetMailSession session) {
                // Forwards to the context and does not change this object's context field.
                context.setSession(session);
        }
        
        /**
         * These methods forward to the context, so the servlet and other callers can use the
         * session wherever a NetMailContext is expected.
         */
        public Preferences loadPreferences() { return context.loadPreferences(); }
        public boolean savePreferences(Preferences prefs) { 
                return context.savePreferences(prefs); 
        }
        public boolean isIMAPAttributesChanged() {
                return context.isIMAPAttributesChanged();
        }
        public Hashtable loadPab() { return context.loadPab(); }
        public boolean savePab(Hashtable pab) { return context.savePab(pab); }
        public String getString(String key) { return context.getString(key); }
        public String getString(String fmt, Object[] args) { 
                return context.getString(fmt, args); 
        }
        public Locale getUserLocale() { return context.getUserLocale(); }
        public String getHelpURL(String lang) {
                return context.getHelpURL(lang);
        }
        public String getHelpLink(String url, String text) {
                return context.getHelpLink(url, text);
        }
        public String getExitHTML() {
                return context.getExitHTML();
        }
        public void log(String msg) { context.log(msg); }
        public void log(String fmt, Object[] args) { context.log(fmt, args); }
        public void debug(String msg) { context.debug(msg); }
        public void error(String msg) { context.error(msg); }
        public void error(String msg, Throwable e) {
                // The stack trace is captured as text, appended after "msg:exception", and sent
                // through the one-argument error.
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                error(msg+":"+e+"\n"+sw);
        }
        /**
         * The servlet calls this at creation and on each later request; false makes it send the
         * invalid-session page without refreshing lastAccessed.
         */
        public boolean updateContext(HttpServletRequest request) throws ServletException {
            return context.updateContext(request);
        }
        public boolean isValid() {
            // The servlet's periodic check removes sessions for which this returns false.
            return context.isValid();
        }
        public String getSessionID(HttpServletRequest request) throws ServletException {
            return context.getSessionID(request);
        }
        public String getStaticUrl() {
                // Needs the owner to be set; returns null when the "staticContext" init parameter
                // is absent.
                return getServlet().getServletConfig().getServletContext().getInitParameter("staticContext");
        }

        /**
         * Called by removeSession and by the servlet's idle check; the body is empty.
         */
        public synchronized void close() {
            // Do nothing for now
        }

        /**
         * Stays empty until determineHTMLCharset succeeds, and stays empty if it catches a
         * ClientException.
         */
        private String HTMLcharset = "";

        public void determineHTMLCharset(HttpServletRequest request) {
            String clientType = new AMClientDetector().getClientType(request);
 
            try {
                // Uses the user locale from the context, so it must run after updateContext; only
                // ClientException is caught, so other exceptions reach getSession, which wraps
                // them in ServletException.
                HTMLcharset = Client.getInstance(clientType).getCharset(getUserLocale());
                 debug("NetMailSession: setHTMLCharset(),  charSet - "+HTMLcharset);
            } catch (ClientException e) {
                error("NetMailSession: Client Exception in determining charset- " + e.getMessage());
                e.printStackTrace();
            }
        }

        public String getHTMLCharset() {
            return HTMLcharset;
        }

    // Replaces each escaped line break (backslash CR backslash LF)
    // in the header value with a plain CRLF.
    void fixLongHeader( BodyPart bp, String headerName) throws MessagingException {
        String[] valueArray = bp.getHeader(headerName);
        // The header must have exactly one value; a missing or repeated header raises
        // MessagingException.
        if ( valueArray == null || valueArray.length !=1 ) {
            throw new MessagingException("invalid header in fixLongHeader");
        }
        String value = valueArray[0];
        int i;
        // Each four-character sequence backslash, CR, backslash, LF becomes CRLF, e.g.
        // "a\\\r\\\nb" becomes "a\r\nb"; the replacement has no backslash, so the loop ends.
        while ( (i=value.indexOf("\\\r\\\n")) != -1) {
          value = value.substring(0, i) +
                  "\r\n" + value.substring(i+4);
        }
        // setHeader replaces the header's old value with the joined one.
        bp.setHeader(headerName, value);
    }   
}
