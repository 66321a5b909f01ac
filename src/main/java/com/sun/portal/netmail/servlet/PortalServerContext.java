/*
 * Ties a NetMail session to one container-authenticated user and one HTTP session. Each user's
 * preferences and address book sit in two static tables keyed by user name, so every session of
 * that user in the web application shares them. The first request fixes the user, HTTP session and
 * locale in updateContext; later requests pass only when both match, and isValid follows the HTTP
 * session's life. Loads and saves copy the stored table, and loadPreferences also keeps the
 * imap-prefixed entries so that isIMAPAttributesChanged can spot edits saved by another session.
 */
package com.sun.portal.netmail.servlet;

import com.sun.portal.netmail.protocol.Preferences;

import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The default NetMailContext. The user is the one that the servlet
 * container signed in; the session lives as long as the user's HTTP
 * session. Preferences and address books are kept in memory for the
 * life of the web application, one of each a user.
 */
class PortalServerContext implements NetMailContext {
        static final String BUNDLE = "com.sun.portal.netmail.servlet.NetMailStrings";
        private static final Hashtable preferences = new Hashtable();
        private static final Hashtable pabs = new Hashtable();

        private NetMailSession session;
        private String user;
        private HttpSession httpSession;
        private Locale locale = Locale.getDefault();
        /**
         * Snapshot of the imap-prefixed preferences as of the last loadPreferences; it is empty
         * until then, so any stored imap entry counts as a change before the first load.
         */
        private Preferences imapLoaded = new Preferences();

        public void setSession(NetMailSession session) {
                this.session = session;
        }

        /**
         * Records the signed-in user and its HTTP session on the first
         * hit; later hits must come from the same user and HTTP session.
         */
        public boolean updateContext(HttpServletRequest request) throws ServletException {
                String remoteUser = request.getRemoteUser();
                if (user == null) {
                        // Without a signed-in user nothing is recorded, so a later signed-in hit
                        // can still claim this context.
                        if (remoteUser == null)
                                return false;
                        user = remoteUser;
                        httpSession = request.getSession();
                        locale = request.getLocale();
                        return true;
                }
                // A different user, or the same user on another HTTP session (for example one sent
                // without the session cookie), is refused; user cannot be null here, and a null
                // remoteUser fails equals.
                return user.equals(remoteUser) &&
                        getSessionID(request).equals(httpSession.getId());
        }

        public String getSessionID(HttpServletRequest request) throws ServletException {
                return request.getSession().getId();
        }

        public boolean isValid() {
                try {
                        // getCreationTime throws IllegalStateException once the HTTP session is
                        // invalidated, so the call serves as a probe.
                        httpSession.getCreationTime();
                        return true;
                } catch (IllegalStateException e) {
                        // the HTTP session was invalidated or timed out
                        return false;
                }
        }

        public Locale getUserLocale() { return locale; }

        public String getString(String key) {
                return ResourceBundle.getBundle(BUNDLE, locale).getString(key);
        }

        public String getString(String fmt, Object[] args) {
                return MessageFormat.format(getString(fmt), args);
        }

        public Preferences loadPreferences() {
                Preferences prefs = new Preferences();
                prefs.putAll(load(preferences));
                imapLoaded = imapOf(prefs);
                return prefs;
        }

        public boolean savePreferences(Preferences prefs) { return save(preferences, prefs); }

        public boolean isIMAPAttributesChanged() {
                return !imapOf(load(preferences)).equals(imapLoaded);
        }

        public Hashtable loadPab() { return load(pabs); }

        public boolean savePab(Hashtable pab) { return save(pabs, pab); }

        private Hashtable load(Hashtable store) {
                Hashtable stored = (Hashtable)store.get(user);
                // Hands out a shallow copy, so the caller's edits stay out of the shared store
                // until save; an unknown user gets a new empty table.
                return stored == null ? new Hashtable() : (Hashtable)stored.clone();
        }

        private boolean save(Hashtable store, Hashtable values) {
                // Stores a copy, so later edits to the caller's table do not reach the user's
                // other sessions.
                store.put(user, values.clone());
                return true;
        }

        private static Preferences imapOf(Hashtable prefs) {
                Preferences imap = new Preferences();
                for (Enumeration e = prefs.keys(); e.hasMoreElements(); ) {
                        String name = (String)e.nextElement();
                        // For example imapServer is kept and sort is dropped; the match is
                        // case-sensitive.
                        if (name.startsWith("imap"))
                                imap.put(name, prefs.get(name));
                }
                return imap;
        }

        public String getHelpURL(String lang) {
                return session.getStaticUrl() + "/" + lang + "/help.html";
        }

        public String getHelpLink(String url, String text) {
                return "<a href=\"" + url + "\" target=\"help\">" + text + "</a>";
        }

        public String getExitHTML() {
                return "<html><head><title>" + getString("ns.a") + "</title></head>" +
                        "<body onload=\"window.close()\"></body></html>";
        }

        public void log(String msg) { session.getServlet().log(msg); }
        public void log(String fmt, Object[] args) { log(MessageFormat.format(fmt, args)); }
        public void debug(String msg) { log("DEBUG: " + msg); }
        public void error(String msg) { log("ERROR: " + msg); }
}
