/*
 * Declares what a NetMail session needs from its host: checking that the context still fits the
 * current request and HTTP session, localized strings and locale, loading and saving of
 * preferences and the address book, help and exit HTML, and logging. setSession links the context
 * back to the session it serves.
 */
package com.sun.portal.netmail.servlet;

import com.sun.portal.netmail.protocol.Preferences;

import java.util.Hashtable;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;

/**
 * The environment a NetMailSession runs in: the user's identity,
 * strings, preferences, address book and logging.
 */
interface NetMailContext {
        void setSession(NetMailSession session);
        Preferences loadPreferences();
        boolean savePreferences(Preferences prefs);
        boolean isIMAPAttributesChanged();
        Hashtable loadPab();
        boolean savePab(Hashtable pab);
        String getString(String key);
        String getString(String fmt, Object[] args);
        Locale getUserLocale();
        String getHelpURL(String lang);
        String getHelpLink(String url, String text);
        String getExitHTML();
        void log(String msg);
        void log(String fmt, Object[] args);
        void debug(String msg);
        void error(String msg);
        boolean updateContext(HttpServletRequest request) throws ServletException;
        boolean isValid();
        String getSessionID(HttpServletRequest request) throws ServletException;
}
