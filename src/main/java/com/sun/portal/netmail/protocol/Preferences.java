package com.sun.portal.netmail.protocol;

import java.util.Properties;

/**
 * A user's NetMail preferences, as named string values.
 */
public class Preferences extends Properties {
}
