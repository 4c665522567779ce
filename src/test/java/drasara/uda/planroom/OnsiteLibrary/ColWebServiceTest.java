package drasara.uda.planroom.OnsiteLibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import planroomstub.BackendServer;

/**
 * ColWebService's SOAP call (over the org.ksoap2 stand-in) against the stand-in backend: the
 * web method's result comes back, and a SOAP fault comes back as the "Exception from app side" text.
 */
public class ColWebServiceTest {

    private static String call(String method, String name, String value) {
        ColWebService service = new ColWebService(method) { };
        Map<String, String> parameters = new HashMap<>();
        parameters.put(name, value);
        service.setParameters(parameters);
        return service.execute();
    }

    @Test
    public void executeReturnsResultOrFault() {
        BackendServer.ensureStarted();
        assertEquals("SUCCESS", call("sendPasswordRecoveryEmail", "userName", "jordan@planroom.example"));
        assertTrue(call("noSuchMethod", "userName", "jordan@planroom.example")
                .startsWith("Exception from app side: Server was unable to process request."));
    }
}
