// Stand-in for ksoap2-android's SoapEnvelope, written for this project from its callers: writes the
// SOAP 1.1 Envelope/Body around the request and reads the reply's Body (or Fault).
package org.ksoap2;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class SoapEnvelope {

    /** SOAP 1.1, the only version the callers ask for. */
    public static final int VER11 = 11;
    static final String ENVELOPE_NS = "http://schemas.xmlsoap.org/soap/envelope/";
    static final String INSTANCE_NS = "http://www.w3.org/2001/XMLSchema-instance";
    static final String SCHEMA_NS = "http://www.w3.org/2001/XMLSchema";

    /** The reply's body: the result text, or a SoapFault for a fault. */
    public Object bodyIn;
    public Object bodyOut;

    /** Only SOAP 1.1 is written, so the version is not kept. */
    public SoapEnvelope(int version) {
    }

    protected abstract void writeBody(StringBuilder xml);

    protected abstract void readBody(Element element);

    public byte[] createRequestData() {
        StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
                .append("<soap:Envelope xmlns:soap=\"").append(ENVELOPE_NS).append("\" xmlns:xsi=\"").append(INSTANCE_NS)
                .append("\" xmlns:xsd=\"").append(SCHEMA_NS).append("\"><soap:Body>");
        writeBody(xml);
        return xml.append("</soap:Body></soap:Envelope>").toString().getBytes(StandardCharsets.UTF_8);
    }

    public void parse(InputStream in) throws IOException {
        Element body;
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            Element root = factory.newDocumentBuilder().parse(in).getDocumentElement();
            body = firstElement(root);
        } catch (Exception e) {
            throw new IOException("SOAP reply could not be read: " + e.getMessage(), e);
        }
        if (body == null || !ENVELOPE_NS.equals(body.getNamespaceURI()) || !"Body".equals(body.getLocalName())) {
            throw new IOException("SOAP reply has no Body");
        }
        Element content = firstElement(body);
        if (content != null && ENVELOPE_NS.equals(content.getNamespaceURI()) && "Fault".equals(content.getLocalName())) {
            bodyIn = new SoapFault(childText(content, "faultstring"));
        } else {
            readBody(content);
        }
    }

    /** The first element child of node. */
    protected static Element firstElement(Node node) {
        return nextElement(node.getFirstChild());
    }

    /** node itself or its first following sibling that is an element. */
    protected static Element nextElement(Node node) {
        while (node != null && node.getNodeType() != Node.ELEMENT_NODE) {
            node = node.getNextSibling();
        }
        return (Element) node;
    }

    private static String childText(Element parent, String localName) {
        for (Element e = firstElement(parent); e != null; e = nextElement(e.getNextSibling())) {
            if (localName.equals(e.getLocalName())) {
                return e.getTextContent();
            }
        }
        return null;
    }
}
