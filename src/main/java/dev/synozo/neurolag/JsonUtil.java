package dev.synozo.neurolag;

import com.google.gson.Gson;

import java.util.Locale;

/** Small helpers for the hand-built JSON of the web dashboard. */
public final class JsonUtil {

    private static final Gson GSON = new Gson();

    private JsonUtil() {}

    /** A JSON number with the given number of decimals, whatever the server's locale. */
    public static String decimal(double value, int decimals) {
        return String.format(Locale.ROOT, "%." + decimals + "f", value);
    }

    /** A JSON string literal, quoted and escaped. */
    public static String quote(String s) {
        return GSON.toJson(s);
    }
}
