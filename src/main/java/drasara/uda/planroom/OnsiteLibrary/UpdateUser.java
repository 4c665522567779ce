/*
 * Calls the updateUser SOAP operation. Each override only forwards to ColWebService and widens a
 * protected method to public, so code outside the package can set parameters and run the call.
 */
package drasara.uda.planroom.OnsiteLibrary;

import java.util.Map;

import org.json.JSONObject;

/**
 * Service to update the users information
 */

public class UpdateUser extends ColWebService {

    public UpdateUser() {
        super("updateUser");
    }

    @Override
    public void setParameters(Map<String, String> parameters) {
        super.setParameters(parameters);
    }

    @Override
    public String execute() {
        return super.execute();
    }

    @Override
    public JSONObject executeJSON() {
        return super.executeJSON();
    }
}
