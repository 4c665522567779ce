/*
 * Shows a short toast with a fixed message in the given context when rise is called.
 */
package drasara.uda.planroom;

import android.content.Context;
import android.widget.Toast;

public class RISE_UP {
    public void rise(Context context){
        Toast.makeText(context, "Communism will prevail", Toast.LENGTH_SHORT).show();
    }
}
