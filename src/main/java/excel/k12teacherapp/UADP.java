/*
 * Activity that enables the SecureBrowser and PhoneCall components, then checks which activity
 * answers the HOME intent and relaunches HOME accordingly. If another package's activity is the
 * match and its name contains "Launcher", it starts HOME with CATEGORY_DEFAULT, disables
 * SecureBrowser again and clears shouldShowSelector; in the other cases it starts the same HOME
 * intent while the flag is still true. Every component switch goes through enableComponent with
 * DONT_KILL_APP so the running process survives.
 */
package excel.k12teacherapp;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.util.Log;

public class UADP extends Activity {
    /**
     * Static, so once cleared by the Launcher branch it stays false for the rest of the process,
     * and later onCreate calls no longer start HOME in the final block.
     */
    static boolean shouldShowSelector = true;

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        System.out.println("----------------In UADP-----------------------------");
        Log.i("DisableKeyguard", "In UADP onCreate");
        try {
            PackageManager packageManager = getPackageManager();

            enableComponent(this, packageManager, SecureBrowser.class, true);
            enableComponent(this, packageManager, PhoneCall.class, true);

            Intent i1 = new Intent(Intent.ACTION_MAIN);
            i1.addCategory(Intent.CATEGORY_HOME);
            i1.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i1.putExtra("saythanks", true);

            // MATCH_DEFAULT_ONLY returns the activity HOME currently resolves to; a null result
            // throws NullPointerException on the next line and ends in the catch.
            ResolveInfo localResolveInfo = packageManager.resolveActivity(i1, PackageManager.MATCH_DEFAULT_ONLY);
            System.out.println("1 localResolveInfo.activityInfo.packageName = " + localResolveInfo.activityInfo.packageName);
            System.out.println("1 getPackageName() = " + getPackageName());
            // When this app already answers HOME, this whole block is skipped and only the final
            // shouldShowSelector check runs.
            if (!localResolveInfo.activityInfo.packageName.equals(getPackageName())) {

                System.out.println("2 localResolveInfo.activityInfo.packageName = " + localResolveInfo.activityInfo.packageName);
                System.out.println("2 getPackageName() = " + getPackageName());

                setResult(0);

                System.out.println(".......In localResolveInfo.activityInfo.name.contains:" + localResolveInfo.activityInfo.name);
                // A ResolverActivity name means no single default was found; any other name means
                // a specific activity currently owns HOME, so the resolution is redone after the
                // ClearGuide toggle.
                if (!localResolveInfo.activityInfo.name.contains("ResolverActivity")) {

                    System.out.println("....!!!!  In localResolveInfo.activityInfo.name.contains");

                    // Briefly enable a second home component so the home intent is resolved again
                    enableComponent(this, packageManager, ClearGuide.class, true);
                    packageManager.resolveActivity(i1, 0);
                    enableComponent(this, packageManager, ClearGuide.class, false);

                    // Re-resolved so the Launcher check below sees the result after the ClearGuide
                    // toggle.
                    localResolveInfo = packageManager.resolveActivity(i1, PackageManager.MATCH_DEFAULT_ONLY);
                }

                // With this condition satisfied, it indicates Launcher is the default home launcher for Android.
                if (localResolveInfo.activityInfo.name.contains("Launcher")) {
                    System.out.println(".......default is home launcher...");
                    i1.addCategory(Intent.CATEGORY_DEFAULT);
                    startActivity(i1);
                    System.out.println("Before finish");
                    // finish only schedules the close, so the lines after it still run.
                    finish();
                    System.out.println("After finish");
                    packageManager.setComponentEnabledSetting(new ComponentName(this, SecureBrowser.class), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                    shouldShowSelector = false;
                }
            }

            if (shouldShowSelector) {
                startActivity(i1);
                System.out.println("Before finish");
                finish();
                System.out.println("After finish");
            }
        } catch (Exception localException) {
            localException.printStackTrace();
            System.out.println("In exception");
        }
    }

    /**
     * Enables the component, or disables it when isEnable is false.
     */
    public void enableComponent(Context context, PackageManager packageManager, Class localClass, boolean isEnable) {
        System.out.println("in enable/disable  component.....");
        int mode = isEnable
                ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        ComponentName componentName = new ComponentName(context, localClass);
        packageManager.setComponentEnabledSetting(componentName, mode, PackageManager.DONT_KILL_APP);
    }
}
