/*
 * Checks the app's signing certificate against a stored hash: each signature is hashed with SHA,
 * Base64-encoded and compared with KEY after WebConstants.decryptSenData, and the outcome goes to
 * the caller's Handler as a Message whose obj is the isError flag.
 */
package excel.k12teacherapp;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;

import com.norratec.WebConstants;

import java.security.MessageDigest;

public class WERSIG {
    private static String KEY = "EQRKL++395eePNq9sT+wjyBv8zk3QAQRsTAadr3Im0c=";

    /***
     * Compare the SHA hash of the app signature with the stored key and
     * report the result to the handler
     * @param context
     * @param handler
     */
    public static void checkAppKey(android.content.Context context,
                                   Handler handler) {

        boolean isError = true;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), PackageManager.GET_SIGNATURES);

            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String keyhash = Base64.encodeToString(md.digest(),
                        Base64.DEFAULT);

                // Base64.DEFAULT ends the output with a newline, which would make the equals check
                // fail.
                if (keyhash != null && keyhash.contains("\n")) {
                    keyhash = keyhash.replaceAll("\n", "");
                }


                if (WebConstants.decryptSenData(KEY).equals(keyhash)) {
                    isError = false;
                }

                // One message with what 1 is sent per signature; isError never returns to true, so
                // once any signature has matched, every later message also carries false.
                Message.obtain(handler, 1, isError).sendToTarget();

            }
        } catch (Exception ex) {
            Message.obtain(handler, 0, isError).sendToTarget();
        }
    }
}
