/*
 * Fetches the country list through one SOAP 1.1 call with no parameters. It runs as a Callable and
 * returns the response text.
 */
package drasara.uda.planroom.OnsiteLibrary;

import android.os.Looper;

import java.util.concurrent.Callable;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.MarshalBase64;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.ksoap2.transport.HttpTransportSE;

/**
 * Fetches the list of countries from the web service.
 */
public class CountryListCallable implements Callable<String> {

    final String URL = "https://www.soap-service.example/service/onsite.asmx";

    @Override
    public String call() {

        // On any exception ret keeps this empty start value, so callers get an empty string
        // instead of an error.
        String ret = "";

        try {
            // Looper.prepare is called only on a thread that has no Looper yet, because calling it
            // again on the same thread throws.
            if (Looper.myLooper() == null) {
                Looper.prepare();
            }

            String SOAP_ACTION = "http://www.soap-service.example/service/getCountryList";
            String METHOD_NAME = "getCountryList";
            String NAMESPACE = "http://www.soap-service.example/service/";

            SoapObject request = new SoapObject(NAMESPACE, METHOD_NAME);

            SoapSerializationEnvelope envelope =
                    new SoapSerializationEnvelope(SoapEnvelope.VER11);
            envelope.dotNet = true;
            envelope.setOutputSoapObject(request);

            // Registering MarshalBase64 lets the envelope map base64 values to byte arrays.
            MarshalBase64 base64 = new MarshalBase64();

            base64.register(envelope);

            // No timeout is passed, unlike in ColWebService, so the transport's default applies.
            HttpTransportSE androidHttpTransport = new HttpTransportSE(URL);

            androidHttpTransport.call(SOAP_ACTION, envelope);

            ret = envelope.getResponse().toString();

        } catch (Exception e) {

            String message = e.getMessage();


            // TODO log the error WITH METHOD NAME
        }

        return ret;


    }


}
