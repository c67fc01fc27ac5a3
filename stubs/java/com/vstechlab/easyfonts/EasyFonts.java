/*
 * Stand-in for the EasyFonts library (com.vstechlab.easyfonts), which no registry here serves.
 * It gives the two fonts the app asks for from font files in stubs/assets/fonts, which are
 * copies of DejaVu Sans under the names of those fonts.
 */
package com.vstechlab.easyfonts;

import android.content.Context;
import android.graphics.Typeface;

public class EasyFonts {
    public static Typeface robotoRegular(Context context) {
        return Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
    }

    public static Typeface caviarDreams(Context context) {
        return Typeface.createFromAsset(context.getAssets(), "fonts/CaviarDreams.ttf");
    }
}
