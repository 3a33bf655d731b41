package app.real.flashlight.util;

import android.content.Context;
import android.preference.PreferenceManager;

import app.real.flashlight.R;

public final class PrefsUtil {

    /**
     * The palette names listed in settings; the saved "palette" index picks the colour at the same
     * place in PALETTE_COLORS.
     */
    private static final String[] PALETTE_NAMES = {"Graphite", "Ocean", "Forest", "Wine"};
    private static final int[] PALETTE_COLORS = {R.color.palette_graphite, R.color.palette_ocean,
            R.color.palette_forest, R.color.palette_wine};

    private PrefsUtil() {
    }

    public static boolean getSoundOnOffPref(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getBoolean("sound_pref", false);
    }

    public static String[] getPaletteNamesArray() {
        return PALETTE_NAMES;
    }

    public static int getPaletteResource(Context context) {
        return PALETTE_COLORS[PreferenceManager.getDefaultSharedPreferences(context).getInt("palette", 0)];
    }
}
