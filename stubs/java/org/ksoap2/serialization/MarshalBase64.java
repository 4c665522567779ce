// Stand-in for ksoap2-android's MarshalBase64, written for this project: the callers register it before
// they send byte[] values, which the envelope always writes as xsd:base64Binary.
package org.ksoap2.serialization;

public class MarshalBase64 {

    public void register(SoapSerializationEnvelope envelope) {
    }
}
