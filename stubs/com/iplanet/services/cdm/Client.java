// Stand-in for the identity server's client data, which is not to be had:
// the genericHTML client's pages use UTF-8 in every locale.
package com.iplanet.services.cdm;

import java.util.Locale;

public class Client {

    public static Client getInstance(String clientType) throws ClientException {
        if (clientType == null)
            throw new ClientException("no client type");
        return new Client();
    }

    public String getCharset(Locale locale) {
        return "UTF-8";
    }
}
