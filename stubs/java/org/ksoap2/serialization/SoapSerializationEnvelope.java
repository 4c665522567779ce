// Stand-in for ksoap2-android's SoapSerializationEnvelope, written for this project from its callers:
// writes the request SoapObject as the Body's method element and reads the reply's response element
// (an ASMX-style reply <MethodResponse><MethodResult>TEXT</MethodResult></MethodResponse>).
package org.ksoap2.serialization;

import java.util.Base64;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.w3c.dom.Element;

public class SoapSerializationEnvelope extends SoapEnvelope {

    /** true: parameters are written in the method's namespace, as .NET services expect. */
    public boolean dotNet;
    /** Set by MarshalBase64.register: byte[] values may be sent. */
    boolean base64;

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void setOutputSoapObject(SoapObject soapObject) {
        bodyOut = soapObject;
    }

    /** The reply's result: its text, a SoapObject if it has child elements, or null. */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) {
            throw (SoapFault) bodyIn;
        }
        SoapObject response = (SoapObject) bodyIn;
        return response == null || response.properties.isEmpty() ? null : response.properties.get(0).value;
    }

    @Override
    protected void writeBody(StringBuilder xml) {
        SoapObject request = (SoapObject) bodyOut;
        xml.append('<').append(request.name).append(" xmlns=\"").append(escape(request.namespace)).append("\">");
        for (PropertyInfo p : request.properties) {
            xml.append('<').append(p.name).append(dotNet ? "" : " xmlns=\"\"");
            if (p.value == null) {
                xml.append(" xsi:nil=\"true\" />");
                continue;
            }
            String type = "string";
            String text = String.valueOf(p.value);
            if (p.value instanceof byte[]) {
                if (!base64) {
                    throw new RuntimeException("Cannot serialize byte[] without MarshalBase64: " + p.name);
                }
                type = "base64Binary";
                text = Base64.getEncoder().encodeToString((byte[]) p.value);
            } else if (p.value instanceof Integer) {
                type = "int";
            } else if (p.value instanceof Long) {
                type = "long";
            } else if (p.value instanceof Boolean) {
                type = "boolean";
            }
            xml.append(" xsi:type=\"xsd:").append(type).append("\">").append(escape(text))
                    .append("</").append(p.name).append('>');
        }
        xml.append("</").append(request.name).append('>');
    }

    @Override
    protected void readBody(Element element) {
        bodyIn = element == null ? null : objectOf(element);
    }

    private static SoapObject objectOf(Element element) {
        SoapObject object = new SoapObject(element.getNamespaceURI(), element.getLocalName());
        for (Element child = firstElement(element); child != null; child = nextElement(child.getNextSibling())) {
            PropertyInfo p = new PropertyInfo();
            p.setName(child.getLocalName());
            p.setValue(valueOf(child));
            object.addProperty(p);
        }
        return object;
    }

    /** A nil element is null, one with child elements a SoapObject, any other its text. */
    private static Object valueOf(Element element) {
        if ("true".equals(element.getAttributeNS(XSI, "nil"))) {
            return null;
        }
        return firstElement(element) == null ? element.getTextContent() : objectOf(element);
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
