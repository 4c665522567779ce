package drasara.uda.planroom.OnsiteLibrary;

import java.util.Map;

/**
 * The web method to send a password recovery email.
 */

public class RecoverPasswordService extends ColWebService {

    public RecoverPasswordService() {
        super("sendPasswordRecoveryEmail");
    }

    @Override
    public void setParameters(Map<String, String> parameters) {
        super.setParameters(parameters);
    }

    @Override
    public String execute() {
        return super.execute();
    }
}
