/*
 * Checks user input against Android's built-in email and web URL patterns.
 */
package drasara.uda.planroom.OnsiteLibrary;

import android.util.Patterns;

public class InputValidator {

    public static boolean validateEmail(String email) {
        // The length check makes an empty string false before the pattern runs.
        return email.length() > 0 && Patterns.EMAIL_ADDRESS.matcher(email).matches();
    }

    public static boolean validateWebUrl(String webUrl) {
        return webUrl != null && webUrl.length() > 0 && Patterns.WEB_URL.matcher(webUrl).matches();
    }
}
