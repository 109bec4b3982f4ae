/*
 * Gives every module a fixed enable and disable sequence: onEnable loads settings.yml, hooks the
 * economy, then runs the subclass's start, and onDisable runs stop. Subclasses reach the loaded
 * config and economy through the accessors. The message helpers send prefixed, placeholder-filled
 * text taken from the messages section of that config.
 */
package net.beltaza.billford;

import java.util.Map;

import net.beltaza.billford.lib.SKModule;
import net.beltaza.billford.lib.config.ConfigFile;
import net.beltaza.billford.lib.economy.EconomyHook;
import net.beltaza.billford.lib.platform.Startup;
import net.beltaza.billford.lib.text.Text;

import org.bukkit.command.CommandSender;

/** Pieces every Billford module shares: the config, the economy hook and the outgoing messages. */
public abstract class BillfordBase extends SKModule {
    private ConfigFile config;
    private EconomyHook economy;

    protected abstract void start() throws Exception;

    protected void stop() {
    }

    @Override
    public final void onEnable() {
        // The config is loaded before start runs because the accessors and the failure log line
        // below both read it.
        config = new ConfigFile(this, "settings.yml").load(true);
        economy = new EconomyHook(this);
        economy.hook();

        // Any exception from start or the startup notice disables the module, and the log line
        // names the config file's path.
        try {
            start();
            Startup.melde(this);
        } catch (Exception exception) {
            getLogger().severe("Startup failed - check plugins/" + getName() + "/" + config.realPath());
            exception.printStackTrace();
            disableSelf();
        }
    }

    @Override
    public final void onDisable() {
        stop();
    }

    protected ConfigFile config() {
        return config;
    }

    protected EconomyHook economy() {
        return economy;
    }

    protected String prefix() {
        // A missing prefix key or a null value becomes an empty string, so callers can concatenate
        // without a null check.
        var value = config.yaml().getString("prefix", "");
        return value == null ? "" : value;
    }

    /** Sends a configured message. An empty message sends nothing. */
    protected void message(CommandSender target, String key, Map<String, String> values) {
        // For example, key no-offer reads messages.no-offer. The prefix is joined to the template
        // before values are applied, so placeholders in the prefix are filled too.
        var template = config.yaml().getString("messages." + key, "");
        if (template == null || template.isEmpty()) {
            return;
        }
        target.sendMessage(Text.chat(Text.apply(prefix() + template, values)));
    }

    protected void message(CommandSender target, String key) {
        message(target, key, Map.of());
    }
}
