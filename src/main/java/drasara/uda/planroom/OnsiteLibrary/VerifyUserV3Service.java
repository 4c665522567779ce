package drasara.uda.planroom.OnsiteLibrary;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The implementation of the UserWebservice methods. This could be an AsyncTask so it does not get
 * hung when it is executed.
 */

public class VerifyUserV3Service extends ColWebService {

    private String email;
    private String password;
    private Context context;

    /**
     * A web service call to verify if a user is part of the database.
     * @param email Login email.
     * @param password Login password.
     * @param appName Name of the application.
     * @param context The application context, for later reference in updating {@link CurrentUser}.
     */
    public VerifyUserV3Service(String email, String password, String appName, Context context) {
        super("VerifyUser_V3");
        this.email = email;
        this.context = context;
        this.password = password;

        Map<String,String> params = new HashMap<>();
        params.put("email", this.email);
        params.put("password", this.password);
        params.put("appName", appName);
        params.put("platform", "ANDROID");

        super.setParameters(params);
    }

    /**
     * Verifies the login and saves the returned user information to {@link CurrentUser}.
     * @return True if the returned email matches the login email.
     */
    public boolean executeLogin() {

        String result = super.execute();

        String emailResult;

        try {
            JSONObject jsonObject = new JSONObject(result);

            // Just make sure the email matches, no other reason to do extra work.
            emailResult = jsonObject.getString("email");

            CurrentUser currentUser = CurrentUser.currentUser;

            // Get their current settings so they can be saved in case the data is not returned.
            currentUser.updateSettingsNoRefresh(context);

            currentUser.id = jsonObject.getString("id");

            currentUser.password = this.password;
            currentUser.firstName = jsonObject.getString("firstName");
            currentUser.lastName = jsonObject.getString("lastName");
            currentUser.middleInitial = jsonObject.getString("middleInitial");
            currentUser.companyName = jsonObject.getString("company");
            currentUser.streetAddress = jsonObject.getString("address");
            currentUser.city = jsonObject.getString("city");
            currentUser.state = jsonObject.getString("state");
            currentUser.zip = jsonObject.getString("zip");
            currentUser.phone = jsonObject.getString("phone");
            currentUser.mobile = jsonObject.getString("mobile");
            currentUser.field = jsonObject.getString("field");
            currentUser.country = jsonObject.getString("country");
            currentUser.username = jsonObject.getString("email");
            currentUser.website = jsonObject.getString("website");
            currentUser.icon = "http://www.soap-service.example" + jsonObject.getString(
                    "profilePicture").replace("PROFILECOMMENT", "PROFILE");
            currentUser.fax = jsonObject.getString("fax");

            // Update the subscription level
            if (jsonObject.getString("subscription").equals("Pro")) {
                currentUser.level = 3;
            } else if (jsonObject.getString("subscription").equals("Enterprise")) {
                currentUser.level = 4;
            } else if (jsonObject.getString("subscription").equals("Regular")) {
                currentUser.level = 0;
            } else if (jsonObject.getString("subscription").equals("Mobile")) {
                currentUser.level = 2;
            }

            JSONObject extras = jsonObject.getJSONObject("premium");

            // Give them full level mobile features if they have this sub
            if (extras.getString("mobilepro").equals("true")) {
                currentUser.level = 2;
            }
            // Give them the level of offline since they have a different level of mobile subs.
            else if (extras.getString("mobileloggingplus").equals("true")
                    || extras.getString("mobiletodoplus").equals("true")) {
                currentUser.level = 1;
            }

            // Save the updated information.
            currentUser.saveSettings(context);
        } catch (JSONException ex) {
            ex.getMessage();
            return false;
        }

        return emailResult.equalsIgnoreCase(this.email);
    }

}
