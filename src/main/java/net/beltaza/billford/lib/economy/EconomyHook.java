package net.beltaza.billford.lib.economy;

import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.RegisteredServiceProvider;

/**
 * Hooks the server economy (via Vault) and formats amounts: short suffixes
 * (K / M / B / T) for large amounts, full grouping for exact amounts.
 */
public final class EconomyHook {

    private final Plugin plugin;
    private Economy economy;

    public EconomyHook(Plugin plugin) {
        this.plugin = plugin;
    }

    /**
     * Hooks the economy immediately and warns if Vault is missing.
     * {@link #available()} / {@link #balance} resolve the hook lazily and
     * cache the result.
     */
    public void hook() {
        // Only checks for Vault here; if the economy plugin registers later, available() still
        // picks it up because resolve() is retried on every call.
        if (plugin.getServer().getPluginManager().getPlugin("Vault") == null) {
            plugin.getLogger().warning(
                    "Vault not found - selling is disabled until an economy is installed.");
            return;
        }
        resolve();
    }

    private void resolve() {
        // Once a provider is cached it is kept and never looked up again.
        if (economy != null) return;
        if (plugin.getServer().getPluginManager().getPlugin("Vault") == null) return;
        RegisteredServiceProvider<Economy> rsp = plugin.getServer().getServicesManager()
                .getRegistration(Economy.class);
        // Vault is present but no economy is registered yet, so economy stays null and the next
        // available() call tries again.
        if (rsp == null) return;
        economy = rsp.getProvider();
        plugin.getLogger().info("Economy hooked: " + economy.getName());
    }

    public boolean available() {
        resolve();
        return economy != null;
    }

    public double balance(OfflinePlayer player) {
        // Without an economy this returns 0.0, the same value as an empty account.
        return available() ? economy.getBalance(player) : 0.0;
    }

    public boolean deposit(OfflinePlayer player, double amount) {
        // Zero and negative amounts are refused before the economy is touched.
        if (!available() || amount <= 0) return false;
        return economy.depositPlayer(player, amount).transactionSuccess();
    }

    public boolean withdraw(OfflinePlayer player, double amount) {
        if (!available() || amount <= 0) return false;
        // Refuses to overdraw: the withdrawal is only attempted when the balance covers the full
        // amount.
        if (economy.getBalance(player) < amount) return false;
        return economy.withdrawPlayer(player, amount).transactionSuccess();
    }

    // Locale.ROOT pinnt "." als Dezimal- und "," als Tausendertrenner, passend
    // zu parseAmount, das "," entfernt und "." als Dezimalpunkt liest.
    private static final DecimalFormatSymbols SYMBOLS = DecimalFormatSymbols.getInstance(Locale.ROOT);

    /** Grundmuster fuer Betraege unter 1.000; Nachkommastellen kommen ueber {@link #nachkomma(int)} dazu. */
    private static final String GRUNDMUSTER = "#,##0";

    /** Nachkommastellen in der Geldanzeige ({@link #format}); Standard: 0. */
    private static volatile int nachkomma = 0;

    public static String format(double amount) {
        double abs = Math.abs(amount);
        // Thresholds are checked largest first. The division keeps the sign, so -1500 gives
        // "-1.5K".
        if (abs >= 1_000_000_000_000D) return trim(amount / 1_000_000_000_000D) + "T";
        if (abs >= 1_000_000_000D)     return trim(amount / 1_000_000_000D) + "B";
        if (abs >= 1_000_000D)         return trim(amount / 1_000_000D) + "M";
        if (abs >= 1_000D)             return trim(amount / 1_000D) + "K";
        // Below 1,000 the configured decimals are used, rounded down: 12.789 with 2 decimals gives
        // "12.78", and with 0 gives "12".
        return muster(nachkomma).format(amount);
    }

    /**
     * Die Nachkommastellen beim Formatieren von Geldbetraegen unter 1.000 setzen.
     * 0 (Standard) zeigt nur ganze Zahlen. Der Wert wird auf 0 bis 4 begrenzt.
     */
    public static void nachkomma(int stellen) {
        // Clamped to 0..4: 7 becomes 4 and -1 becomes 0.
        nachkomma = Math.max(0, Math.min(4, stellen));
    }

    /** Die eingestellte Nachkommagenauigkeit (siehe {@link #nachkomma(int)}). */
    public static int nachkomma() {
        return nachkomma;
    }

    /**
     * A new instance per call means no DecimalFormat, which is not thread-safe, is shared between
     * callers.
     */
    private static DecimalFormat muster(int stellen) {
        StringBuilder sb = new StringBuilder(GRUNDMUSTER);
        if (stellen > 0) sb.append('.').append("0".repeat(stellen));
        DecimalFormat df = new DecimalFormat(sb.toString(), SYMBOLS);
        // Immer abrunden, nie aufrunden.
        df.setRoundingMode(RoundingMode.DOWN);
        return df;
    }

    /**
     * At most two decimals, rounded down: 1.999 gives "1.99", 2.0 gives "2", and 1,999,999 /
     * 1,000,000 gives "1.99" before the "M".
     */
    private static String trim(double value) {
        DecimalFormat df = new DecimalFormat("#,##0.##", SYMBOLS);
        df.setRoundingMode(RoundingMode.DOWN);
        return df.format(value);
    }

    /** Exact, fully grouped amount. */
    public static String formatExact(double amount) {
        // Fractions are dropped with DecimalFormat's default half-even rounding: 2,500.5 gives
        // "2,500" and 2,501.5 gives "2,502".
        return new DecimalFormat("#,##0", SYMBOLS).format(amount);
    }

    /**
     * Parses user input like "1.5M", "10k", "250000", "$2,500" into a number.
     * Commas and "$" are ignored. Returns 0 on garbage.
     */
    public static double parseAmount(String text) {
        if (text == null) return 0;
        // Lower-casing makes the suffixes case-insensitive; "$2,500" becomes "2500".
        String s = text.toLowerCase().replace(",", "").replace("$", "").trim();
        double mult = 1;
        // Only one trailing suffix is stripped: "1.5m" is read as 1.5 × 1,000,000 = 1,500,000.
        if (s.endsWith("k")) { mult = 1_000; s = s.substring(0, s.length() - 1); }
        else if (s.endsWith("m")) { mult = 1_000_000; s = s.substring(0, s.length() - 1); }
        else if (s.endsWith("b")) { mult = 1_000_000_000; s = s.substring(0, s.length() - 1); }
        else if (s.endsWith("t")) { mult = 1_000_000_000_000D; s = s.substring(0, s.length() - 1); }
        try {
            // Negative results become 0. Empty or non-numeric text throws here and also gives 0.
            return Math.max(0, Double.parseDouble(s) * mult);
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
