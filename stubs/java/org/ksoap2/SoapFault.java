// Stand-in for ksoap2-android's SoapFault, written for this project: a SOAP 1.1 Fault from the reply,
// thrown by SoapSerializationEnvelope.getResponse(); its message is the faultstring.
package org.ksoap2;

import java.io.IOException;

public class SoapFault extends IOException {

    public SoapFault(String faultstring) {
        super(faultstring);
    }
}
