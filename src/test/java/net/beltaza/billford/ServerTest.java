package net.beltaza.billford;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/** Starts the plug-in in the stand-in server, in a fresh folder per test, as its console does. */
abstract class ServerTest {
    @TempDir
    Path dir;
    StandInServer server;
    /** Everything the server printed since the test began. */
    final StringBuilder log = new StringBuilder();

    /** Starts the server; options: no-vault, no-papi. Returns what the start printed. */
    String start(String... options) {
        int from = log.length();
        List<String> given = List.of(options);
        server = StandInServer.start(dir, !given.contains("no-vault"), !given.contains("no-papi"),
                line -> log.append(line).append('\n'));
        return log.substring(from);
    }

    String restart(String... options) {
        server.stop();
        return start(options);
    }

    /** Console lines, one after the other; returns what they printed, without colour codes. */
    String run(String... lines) {
        StringBuilder out = new StringBuilder();
        for (String line : lines) out.append(server.console(line));
        return out.toString().replaceAll("\u00a7.", "");
    }

    /** Opens the menu, lets the click delay pass and clicks the trade button. */
    String trade(String player) {
        return run("as " + player + " billford", "wait 0.35", "click " + player + " 23");
    }

    BillfordPlugin plugin() {
        return (BillfordPlugin) server.getPluginManager().getPlugin("SKBillford");
    }

    Path file(String name) {
        return dir.resolve("plugins").resolve("SKBillford").resolve(name);
    }

    /** Writes a file into the plug-in folder, e.g. before the first start. */
    void write(String name, String text) throws IOException {
        Files.createDirectories(file(name).getParent());
        Files.writeString(file(name), text);
    }

    @AfterEach
    void stopServer() {
        if (server != null) server.stop();
    }
}
