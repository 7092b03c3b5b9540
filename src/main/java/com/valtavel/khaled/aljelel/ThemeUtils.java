package com.valtavel.khaled.aljelel;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

/** Colours and styles read from the current theme.
  */

public final class ThemeUtils
  { /**
     * Returns the style that a theme attribute names, or 0 when the theme has none.
     */
    public static int resolveStyle(Context theContext, int theAttribute)
      { TypedValue theValue = new TypedValue();
        if (theContext.getTheme().resolveAttribute(theAttribute, theValue, false) &&
            theValue.type == TypedValue.TYPE_REFERENCE)
          return theValue.data;
        return 0;
      }


    /**
     * Returns the colorPrimary of a style, the colour of the bar it styles, or 0 without one.
     */
    public static int getStyleColor(Context theContext, int theStyle)
      { TypedArray theArray = theContext.obtainStyledAttributes(theStyle, new int[] { R.attr.colorPrimary });
        int theColor = theArray.getColor(0, 0);
        theArray.recycle();
        return theColor;
      }


    /**
     * Returns black or white, whichever reads better on the colour.
     */
    public static int contrastColor(int theColor)
      { double theLuminance = (0.299 * Color.red(theColor) + 0.587 * Color.green(theColor) +
          0.114 * Color.blue(theColor)) / 255.0;
        return theLuminance > 0.5 ? Color.BLACK : Color.WHITE;
      }


    /**
     * Returns the tint mixed half and half with the colour, in the tint's alpha: a dimmer tint
     * for controls that are switched off.
     */
    public static int tintColor(int theColor, int theTint)
      { return Color.argb(Color.alpha(theTint),
          (Color.red(theColor) + Color.red(theTint)) / 2,
          (Color.green(theColor) + Color.green(theTint)) / 2,
          (Color.blue(theColor) + Color.blue(theTint)) / 2);
      }


    /**
     * Returns the colour that a theme attribute names, or 0 when the theme has none.
     */
    public static int resolveColor(Context theContext, int theAttribute)
      { TypedValue theValue = new TypedValue();
        if (!theContext.getTheme().resolveAttribute(theAttribute, theValue, true))
          return 0;
        if (theValue.type >= TypedValue.TYPE_FIRST_COLOR_INT && theValue.type <= TypedValue.TYPE_LAST_COLOR_INT)
          return theValue.data;
        if (theValue.resourceId != 0)
          return ContextCompat.getColor(theContext, theValue.resourceId);
        return 0;
      }
  }
