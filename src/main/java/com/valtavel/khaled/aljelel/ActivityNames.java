package com.valtavel.khaled.aljelel;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/** The names that the app's screens show, for texts that name a screen.
  */

public final class ActivityNames
  { /**
     * Returns the label of the screen at the index of R.array.activity_000_classes, or the app's
     * name for an index that is not in the array (such as -1) or a screen the manifest lacks.
     */
    public static String get(Context theContext, int theIndex)
      { PackageManager theManager = theContext.getPackageManager();
        String[] theClasses = theContext.getResources().getStringArray(R.array.activity_000_classes);
        if (theIndex >= 0 && theIndex < theClasses.length)
          { ComponentName theName = new ComponentName(theContext.getPackageName(),
              theContext.getPackageName() + "." + theClasses[theIndex]);
            try
              { return theManager.getActivityInfo(theName, 0).loadLabel(theManager).toString();
              }
            catch (PackageManager.NameNotFoundException theEx)
              { // not a screen of this app, so the app's name stands for it
              }
          }
        return theContext.getApplicationInfo().loadLabel(theManager).toString();
      }
  }
