/*
 * Base for SOAP calls. A subclass fixes the operation name in its constructor and sets a parameter
 * map. execute then turns each map entry into a request property, posts a SOAP 1.1 envelope with
 * an apikey header, and returns the response text. executeJSON parses that text into a JSONObject.
 */
package drasara.uda.planroom.OnsiteLibrary;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;
import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Abstract class to help with the SoapCalls
 */

public abstract class ColWebService {

    /**
     * Used both as the request element name and as the end of the SOAP action.
     */
    private String mServiceName;
    private Map<String, String> mParameters;

    public ColWebService(String serviceName) {
        mServiceName = serviceName;
    }

    /**
     * Stores the caller's map itself, not a copy. execute iterates over it, so it must be set
     * before execute runs.
     */
    protected void setParameters(Map<String, String> parameters) {
        mParameters = parameters;
    }

    protected String execute() {

        String ret;

        String NAMESPACE = "http://www.soap-service.example/service/";
        String URL = " https://soap-service.example/service/onsite.asmx";

        // The SOAP action is the namespace followed by the operation name, for example the
        // namespace plus UPDATEUSER for the update subclass.
        String SOAPACTION = NAMESPACE+mServiceName;

        SoapObject request = new SoapObject(NAMESPACE, mServiceName);
        // TODO check this for null
        for (Map.Entry<String, String> param : mParameters.entrySet()) {
            PropertyInfo pi = new PropertyInfo();
            pi.setName(param.getKey());
            pi.setValue(param.getValue());
            request.addProperty(pi);
        }

        SoapSerializationEnvelope envelope =
                new SoapSerializationEnvelope(SoapEnvelope.VER11);
        // Makes ksoap2 serialize the request in the form .NET services expect.
        envelope.dotNet = true;
        envelope.setOutputSoapObject(request);

        // The timeout is 60000 milliseconds, one minute.
        HttpTransportSE androidHttpTransport = new HttpTransportSE(URL, 60000);

        // Add header properties if necessary.
        ArrayList<HeaderProperty> headerProperties = new ArrayList<>();
        headerProperties.add(new HeaderProperty("apikey",
                "YOUR_API_KEY"));

        // execute never throws. On any failure it returns the exception message after a fixed
        // prefix, so callers always get a string and must tell errors apart by its content.
        try {
            androidHttpTransport.call(SOAPACTION, envelope, headerProperties);
            ret = envelope.getResponse().toString();

        } catch (Exception e) {

            String message = e.getMessage();
            ret = "Exception from app side: " + message;

            // TODO log the error WITH METHOD NAME
        }

        return ret;
    }

    /**
     * Executes and then converts to JSONObject
     * @return JSONObject, the return value
     */
    protected JSONObject executeJSON() {

        JSONObject json = null;

        try {
            // Error text from execute is not a JSON object, so parsing it throws and the method
            // returns null, the same as for any other malformed response.
            json = new JSONObject(execute());
        } catch (Exception e) {
            // Dont do anything, just return null.
        }

        return json;

    }
}
