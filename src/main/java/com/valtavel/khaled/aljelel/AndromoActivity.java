package com.valtavel.khaled.aljelel;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/** The base of the app's screens: it sets the content and the action bar, themes the bar's
  * colours for the screen, leads Up to a parent screen and reports the screen once it shows.
  */

public abstract class AndromoActivity extends AppCompatActivity
  { /** Tells whether Up navigation has a parent screen to go to.
      */
    public static class ParentChecker
      { /**
         * A parent is reachable when the manifest names one for the activity and, for one of the
         * app's screens, that parent is one of the screens the app lists. Only the "material"
         * navigation style leads Up from the action bar.
         */
        public static boolean isReachable(Activity theActivity, String theNavigationStyle)
          { String theParent = NavUtils.getParentActivityName(theActivity);
            if (theParent == null || !"material".equals(theNavigationStyle))
              return false;
            if (theActivity instanceof AndromoActivity)
              { String thePrefix = theActivity.getPackageName() + ".";
                for (String theClass : ((AndromoActivity)theActivity).getParentClassNamesArray())
                  { if (theParent.equals(thePrefix + theClass))
                      return true;
                  }
                return false;
              }
            return true;
          }
      }


    /** Sets the screen's content view; called first in onCreate.
      */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean isParentReachable();

    /** The class names, within the package, of the screens that can be this one's parent.
      */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    /** True when the status bar takes the theme's dark primary colour.
      */
    protected abstract boolean getHandleCustomWindowColor();

    /** True for a screen that shows one item, which Up simply closes.
      */
    protected abstract boolean isDetailActivity();

    /** Called once the action bar is set up, with the bar's colour and the colour of its text
      * (Color.WHITE when the theme names none).
      */
    protected abstract void onToolbarSwatchReady(int theSwatchColor, int theTextColor);


    @Override
    protected void onCreate(Bundle savedInstanceState)
      { super.onCreate(savedInstanceState);
        setContentView();
        ActionBar theBar = getSupportActionBar();
        if (theBar != null)
          { if (isToolbarEnabled())
              theBar.setDisplayHomeAsUpEnabled(isParentReachable());
            else
              theBar.hide();
          }
      }


    /**
     * Runs after the screen's own onCreate, so the views that the screen inflated there exist
     * when onToolbarSwatchReady colours them.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
      { super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled())
          { int theTextColor = ThemeUtils.resolveColor(this, R.attr.titleTextColor);
            if (theTextColor == 0)
              theTextColor = Color.WHITE;
            if (getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
              getWindow().setStatusBarColor(ThemeUtils.resolveColor(this, R.attr.colorPrimaryDark));
            onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), theTextColor);
          }
        // the delayed load waits until the first frame has been drawn
        getWindow().getDecorView().post(new Runnable()
          { @Override
            public void run()
              { if (!isFinishing())
                  onDelayedAdLoad();
              }
          });
      }


    protected void setToolbarTitle(int theTitle)
      { setTitle(theTitle);
        ActionBar theBar = getSupportActionBar();
        if (theBar != null)
          theBar.setTitle(theTitle);
      }


    /**
     * Finishes creating a menu that the screen filled with theInflater; theShowMenu tells whether
     * the menu is shown at all.
     */
    protected boolean onCreateOptionsMenu(MenuInflater theInflater, Menu theMenu, boolean theShowMenu)
      { return super.onCreateOptionsMenu(theMenu) && theShowMenu;
      }


    /** Runs once the screen shows: the base reports the screen view to analytics, and screens
      * load their ads after it.
      */
    public void onDelayedAdLoad()
      { Analytics.track(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());
      }


    @Override
    public boolean onOptionsItemSelected(MenuItem theItem)
      { if (theItem.getItemId() == android.R.id.home && isParentReachable())
          { if (isDetailActivity())
              finish();
            else
              NavUtils.navigateUpFromSameTask(this);
            return true;
          }
        return super.onOptionsItemSelected(theItem);
      }
  }
