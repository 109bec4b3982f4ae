package net.beltaza.billford;

import java.util.Locale;
import java.util.Map;

import org.bukkit.configuration.ConfigurationSection;

/** Parsing and formatting of the human time intervals Billford deals in. */
final class Interval {

    private Interval() {
    }

    /** Reads "30m", "24h", "90s", "1h 30m". Returns the fallback when nothing usable is found. */
    static long parse(String text, long fallback) {
        if (text == null || text.isBlank()) {
            return fallback;
        }
        // Only plain spaces are removed, so "1h 30m" reads as "1h30m". A tab or other whitespace
        // inside is not a unit letter and gives the fallback.
        String input = text.trim().toLowerCase(Locale.ROOT).replace(" ", "");
        long total = 0;
        // -1 means no digits are pending, so a unit letter with no number before it, as in "h" or
        // "1hm", gives the fallback.
        long number = -1;
        boolean any = false;

        for (int i = 0; i < input.length(); i++) {
            char c = input.charAt(i);
            if (c >= '0' && c <= '9') {
                number = (number < 0 ? 0 : number) * 10 + (c - '0');
                continue;
            }
            if (number < 0) {
                return fallback;
            }
            long unit = switch (c) {
                case 's' -> 1_000L;
                case 'm' -> 60_000L;
                case 'h' -> 3_600_000L;
                case 'd' -> 86_400_000L;
                default -> -1L;
            };
            if (unit < 0) {
                return fallback;
            }
            // "1h30m" adds 1 x 3_600_000 and 30 x 60_000 for 5_400_000 ms. A repeated unit adds
            // up, so "1m1m" is 120_000.
            total += number * unit;
            number = -1;
            any = true;
        }
        // A trailing number without a unit is taken as seconds.
        if (number >= 0) {
            total += number * 1_000L;
            any = true;
        }
        return any ? total : fallback;
    }

    // ---------------------------------------------------------------------------------------- format

    /**
     * Formats a duration as "2d 3h 15m 4s".
     *
     * <p>Every part from the largest non-zero unit down to the seconds is shown; the seconds are
     * always shown.</p>
     */
    static String format(long millis, ConfigurationSection units) {
        String d = text(units, "days", "d");
        String h = text(units, "hours", "h");
        String m = text(units, "minutes", "m");
        String s = text(units, "seconds", "s");

        long total = Math.max(0, millis);
        // Rounds up to whole seconds, so a countdown never shows 0s while time is left: 1 ms shows
        // as "1s", 1_500 as "2s", and 0 or negatives as "0s".
        long seconds = (total + 999) / 1000;
        long days = seconds / 86_400;
        // 90_061_000 ms is 90_061 s, which splits into 1d 1h 1m 1s.
        long hours = (seconds % 86_400) / 3_600;
        long minutes = (seconds % 3_600) / 60;
        long secs = seconds % 60;

        StringBuilder out = new StringBuilder();
        if (days > 0) {
            out.append(days).append(d).append(' ');
        }
        // Once a larger part is shown, every smaller one is shown too, even at zero: 86_400_000 ms
        // formats as "1d 0h 0m 0s".
        if (days > 0 || hours > 0) {
            out.append(hours).append(h).append(' ');
        }
        if (days > 0 || hours > 0 || minutes > 0) {
            out.append(minutes).append(m).append(' ');
        }
        out.append(secs).append(s);
        return out.toString();
    }

    private static String text(ConfigurationSection section,
                               String key, String fallback) {
        // A null section or a missing key falls back to the short suffix.
        return section == null ? fallback : section.getString(key, fallback) == null
                ? fallback : section.getString(key, fallback);
    }

    /** The raw remaining seconds, for contexts where the exact number beats a pretty phrase. */
    static String seconds(long millis) {
        // Uses the same rounding up as format, so the pretty value and the plain value agree.
        return String.valueOf(Math.max(0, (Math.max(0, millis) + 999) / 1000));
    }

    // ----------------------------------------------------------------------- template placeholders

    /**
     * Writes a duration into a placeholder map twice: once pretty, once as plain seconds under
     * "<key>_seconds".
     */
    static Map<String, String> into(Map<String, String> out, String key,
                                    long millis, ConfigurationSection units) {
        // Returns the map it was given, so several durations can be added in a row.
        out.put(key, format(millis, units));
        out.put(key + "_seconds", seconds(millis));
        return out;
    }
}
