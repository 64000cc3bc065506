/*
 * Shows a message as a toast with LENGTH_LONG duration, using the caller's context.
 */
package obmetor.record.launcher.util;

import android.content.Context;
import android.widget.Toast;

import obmetor.record.recordpen.R;

public class ToastUtils {

    private static int toastColor = R.color.white;

    public static void showToast(Context context, String message){
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }
}
