/*
 * Builds a Locale.LanguageRange from a range string with the default weight.
 */
package unnamed;

import java.util.Locale;

public abstract class LanguageRangeUtil {

    public static Locale.LanguageRange parseLanguageRange(String range) {
        return new Locale.LanguageRange(range);
    }
}
