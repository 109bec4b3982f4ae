/*
 * The stand-in server's console (stubs/): starts the server in run/ and reads standard input a
 * line at a time. Arguments: no-vault, no-papi. `stop` or the end of input stops it.
 */
package standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;

public final class Console {
    private Console() {}

    public static void main(String[] args) throws IOException {
        List<String> options = List.of(args);
        StandInServer server = StandInServer.start(Path.of("run"), !options.contains("no-vault"),
                !options.contains("no-papi"), System.out::println);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null && !line.trim().equals("stop"); ) {
            System.out.println("> " + line);
            server.console(line);
        }
        server.stop();
    }
}
