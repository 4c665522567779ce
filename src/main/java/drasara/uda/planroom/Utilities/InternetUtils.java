package drasara.uda.planroom.Utilities;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

/**
 * Static helpers for network and platform checks. Access the methods with the
 * InternetUtils.method() construction
 */
public class InternetUtils {

    public static boolean checkInternetConnection(Context context) {

        ConnectivityManager connectivityManager;
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // if no network is available networkInfo will be null
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean canMakeSmores(){
        return(Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1);
    }
}
