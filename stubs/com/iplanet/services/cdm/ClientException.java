// Stand-in for the identity server's client data exception, which is not to be had.
package com.iplanet.services.cdm;

public class ClientException extends Exception {

    public ClientException(String msg) {
        super(msg);
    }
}
