// Stand-in for the identity server's client detection, which is not to be had:
// every request comes from the one client type that this build knows.
package com.iplanet.am.util;

import javax.servlet.http.HttpServletRequest;

public class AMClientDetector {

    public String getClientType(HttpServletRequest request) {
        return "genericHTML";
    }
}
