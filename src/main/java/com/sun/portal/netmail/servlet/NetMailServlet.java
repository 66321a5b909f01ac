package com.sun.portal.netmail.servlet;

import com.iplanet.am.util.AMClientDetector;
import com.iplanet.services.cdm.Client;
import com.iplanet.services.cdm.ClientException;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Servlet for NetMail. Manages session interaction between 
 * the client and an appropriate NetMailSession.
 *
 * Each NetMailSession corresponds to a specific instance
 * of NetMailContext.  The session and context classes are
 * loaded by name from this package.
 * <BR><BR><B>Servlet/Client coordination:</B>
 * <PRE>
 * GET - First Hit 
 * Client: GET /NetMailServlet?nsid=new<classname>
 * Servlet Action: get new session
 *
 * GET - Good Hits
 * Client: GET /NetMailServlet?nsid=<session>&command=xxxx
 * Servlet Action: get session, forward GET request to session
 *
 * GET - Invalid Session Hits
 * Client: GET /NetMailServlet?nsid=<invalid session>&command=xxxx
 * Servlet Response: Invalid session message page
 * 
 * POST
 * Client: POST /NetMailServlet?nsid=<session>
 * Servlet Action: get session, forward POST request to session
 *</PRE>
 */
public class NetMailServlet extends HttpServlet {
    private final String packageName = "com.sun.portal.netmail.servlet";
    private Hashtable sessions = new Hashtable();
    private String title = "";
    private String badContextMsg = "";
    private long lastSessionCheck = System.currentTimeMillis();
    private static final long sessionCheckInterval = 5 * 60 * 1000; //5 mins.

    /**
     * Initialization of the servlet. This will be called by the Web Server
     * when loading the servlet
     */
    public void init(ServletConfig config) throws ServletException {
	super.init(config);
    }


    /**
     * Parses the arguments following "NetMailServlet" in the request URI
     * and forwards the GET request to the appropriate session.
     * Shows a default welcome page if no arguments are present.
     */
    public void doGet(HttpServletRequest request,
		      HttpServletResponse response) 
	throws ServletException, IOException {
	String path = request.getRequestURI();
	String query = request.getQueryString();
	if (query != null && query.length() > 0)
	    path = path + "?" + query;
	int pos = path.indexOf("NetMailServlet");
	Hashtable arguments = null;
	if (pos == -1 || path.length() <= pos+16) {
	    // No arguments in the path, just display default
	    ServletOutputStream out = response.getOutputStream();
	    response.setContentType("text/html");
	    out.println("<html><body text=#000000 bgcolor=#FFFFFF>"+
			"<p>Welcome to NetMail.</body></html>");
	    return;
	} 
	if (path.charAt(pos + 14) == '?')
	    arguments = ParseQueryString.parse(path.substring(pos + 15));
	else {
	    int pos2 = path.lastIndexOf("/");
	    if (pos2 < pos + 15)
		pos2 = path.length();
	    arguments = ParseQueryString.parse(path.substring(pos + 15, pos2));
	}
	NetMailSession session = getSession(request, arguments, response);
	if (session != null)
	    session.doGet(request, arguments, response);
	// Note: if session not valid, we will have sent an error page
    }
    
    /**
     * Forwards POST requests to the appropriate session.
     *
     */
    public void doPost(HttpServletRequest request,
		       HttpServletResponse response)
	throws ServletException, IOException {
	Hashtable arguments = ParseQueryString.parse(request.getQueryString());
	NetMailSession session = getSession(request, arguments, response);
	if (session != null)
	    session.doPost(request, arguments, response);
	// Note: if session not valid, we will have sent an error page
    }
    
    /**
     * Returns a Session object for the specified request.
     * Writes an invalid session message and returns null
     * if a session is not active.
     */
    synchronized NetMailSession getSession(HttpServletRequest request,
					   Hashtable arguments,
					   HttpServletResponse response)
	throws ServletException, IOException {
	String args[];
 
	// Try to extract session identifier from request
	if ((args = (String[])arguments.get("nsid")) == null ||
	    args.length != 1)
	    throw new ServletException("bad request query string: "+
				       request.getQueryString());
	// Make sessionless pages non-cacheable
	response.setHeader("Expires", "Thu, 01 Dec 1994 16:00:00 GMT");
	String sessionId = args[0];
	arguments.remove("nsid");
 
	// Find the session
	if (sessionId.startsWith("new")) {
	    try {
		checkForExpiredSessions();
		String className = sessionId.substring(3);
		// Instantiate the session
		NetMailSession session = (NetMailSession)
		    Class.forName(packageName + "." +
				  className).newInstance();
		session.setOwner(this);
		String ctxName = null;
 
		// Instantiate the context
		if ((args = (String[])arguments.get("context")) == null)
		    ctxName = "PortalServerContext";
		else
		    ctxName = args[0];
		NetMailContext context = (NetMailContext)
		    Class.forName(packageName+"."+ctxName).newInstance();
		session.setContext(context);
 
		// If passed, setup the session with query string information
		boolean ok = session.updateContext(request);
                session.determineHTMLCharset(request);
		if (title.equals("")) {
		    // Use backup title + messages in the event this is
		    // the first hit and context wants a special title.
		    title = session.getString("ns.a");
		    badContextMsg = session.getString("ns.b");
		} 
		if (!ok) { 
		    // Forbidden.  Need to send error screen.
	            String charset = determineHTMLCharset(request);
		    response.setContentType("text/html; charset=" + charset);
		    writeInvalidSessionMessage(response, charset);
		    return null;
		}
		session.setLastAccessed(System.currentTimeMillis());
		sessions.put(session.getId(), session);
		return session;
	    } catch (Exception e) {
		System.out.println("NetMailServlet.getSession: "+e);
		e.printStackTrace();
		throw new ServletException("NetMailServlet.getSession"+e);
	    }
	} 
	// If we get here, we have a session argument in the URL.
	checkForExpiredSessions();
	NetMailSession session;
	if ((session = (NetMailSession)sessions.get(sessionId)) != null &&
	    session.updateContext(request)) {
	    session.setLastAccessed(System.currentTimeMillis());
	    return session;
	}
	String charset = determineHTMLCharset(request);
 
    	/*
    	 *  Case SessionExpiredMultiPartPost:
    	 *	POST request with Content-Type:application/x-netmail-data
    	 *	and expired session,
    	 *	Content-Type: application/x-netmail-timeout
    	 *  Default Case:
    	 *  	All other GET and POST requests.
     	 */
        if(request.getMethod().equalsIgnoreCase("POST") &&
	   "application/x-netmail-data".equals(request.getContentType()))
           response.setContentType("application/x-netmail-timeout");
        else
	    response.setContentType("text/html; charset=" + charset);
	writeInvalidSessionMessage(response, charset);
	return null;
    }
 
    private void writeInvalidSessionMessage(HttpServletResponse response, String charset)
	throws IOException {
    	PrintWriter out = new PrintWriter(
				new BufferedWriter(
		    		    new OutputStreamWriter(
		    			response.getOutputStream(),
                    			charset)));
	    out.println("<html><head><title>"+title+"</title></head>");
            out.println("<body text=#000000 bgcolor=#FFFFFF>");
	    out.println(badContextMsg);
	    out.println("</body></html>");
            out.close();
    }
    
    private String determineHTMLCharset(HttpServletRequest request) {
    	String charset = "UTF-8";
    	try {
	    Locale userLocale = Locale.getDefault();
    	    String clientType = new AMClientDetector().getClientType(request);
            charset = Client.getInstance(clientType).getCharset(userLocale);
    	} catch (ClientException e) {
	    e.printStackTrace();
	} catch (Exception e) {
	    e.printStackTrace();
	}
    	
	return charset;
    }
 
    /**
     * Removes a session from the session table if possible.
     */
    synchronized void removeSession(NetMailSession ss) {
	if (sessions.containsKey(ss.getId())) {
	    // Close the session
	    ss.close();
	    // Remove it from the table
	    sessions.remove(ss.getId());
	}
    }
 
    /**
     * Conditionally (i.e. only when sessionCheckInterval has elapsed since
     * the last check) looks through the current session table.  Sessions
     * whose context.isValid() method returns false are removed; sessions
     * whose last access is older than sessionCheckInterval are closed.
     */
    void checkForExpiredSessions() {
 
       	if (!((System.currentTimeMillis() - lastSessionCheck) 
		>= sessionCheckInterval)) {
            return;
      	} else {
            lastSessionCheck = System.currentTimeMillis();
      	}
    
      	Hashtable clonedSessions = (Hashtable)sessions.clone(); 
      	Enumeration e = clonedSessions.elements(); 
    
      	while (e.hasMoreElements()) {
            NetMailSession ss = (NetMailSession)e.nextElement();
      	    if(!ss.isValid()) {
                ss.debug("removing session "+ ss.getId() + 
		    " because it is no longer valid");
                removeSession(ss);
            } else {
              // If the session has been idle too long, close it
              if ((System.currentTimeMillis() - ss.getLastAccessed()) > sessionCheckInterval) {
                ss.close();
              }
            }
      	}
    

    }
 

}
