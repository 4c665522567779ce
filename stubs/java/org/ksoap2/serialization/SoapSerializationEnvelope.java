// Stand-in for ksoap2-android's SoapSerializationEnvelope, written for this project from its callers:
// writes the request SoapObject as the Body's method element and reads the reply's response element
// (an ASMX-style reply <MethodResponse><MethodResult>TEXT</MethodResult></MethodResponse>).
package org.ksoap2.serialization;

import java.util.Base64;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.w3c.dom.Element;

public class SoapSerializationEnvelope extends SoapEnvelope {

    /** Every caller sets it: parameters are written in the method's namespace, as .NET services expect. */
    public boolean dotNet;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(SoapObject soapObject) {
        bodyOut = soapObject;
    }

    /** The text of the reply's result element. */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) {
            throw (SoapFault) bodyIn;
        }
        return bodyIn;
    }

    @Override
    protected void writeBody(StringBuilder xml) {
        SoapObject request = (SoapObject) bodyOut;
        xml.append('<').append(request.name).append(" xmlns=\"").append(escape(request.namespace)).append("\">");
        for (PropertyInfo p : request.properties) {
            xml.append('<').append(p.name);
            if (p.value == null) {
                xml.append(" xsi:nil=\"true\" />");
                continue;
            }
            String type = "string";
            String text = String.valueOf(p.value);
            if (p.value instanceof byte[]) {
                type = "base64Binary";
                text = Base64.getEncoder().encodeToString((byte[]) p.value);
            } else if (p.value instanceof Integer) {
                type = "int";
            }
            xml.append(" xsi:type=\"xsd:").append(type).append("\">").append(escape(text))
                    .append("</").append(p.name).append('>');
        }
        xml.append("</").append(request.name).append('>');
    }

    @Override
    protected void readBody(Element element) {
        bodyIn = firstElement(element).getTextContent();
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
