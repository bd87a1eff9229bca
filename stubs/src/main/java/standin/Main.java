// Stand-in of the Paper server for running NeuroLag here: not Paper's code.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * java -jar paper-standin-server.jar [--port N] NeuroLag.jar
 * Loads the plug-in (data folder plugins/NeuroLag below the working folder), ticks 20 times a second
 * and runs the lines typed at the console.
 */
public final class Main {
    private Main() {}

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%1$tT %4$s]: %5$s%6$s%n");
        int port = 25565;
        String jar = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--port") && i + 1 < args.length) port = Integer.parseInt(args[++i]);
            else jar = args[i];
        }
        if (jar == null) {
            System.err.println("Usage: java -jar <stand-in server jar> [--port N] <plugin jar>");
            System.exit(2);
        }
        StandInServer server = new StandInServer(new File("."), port);
        server.loadPlugin(new File(jar));

        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = in.readLine()) != null) server.queueConsole(line);
            } catch (Exception ignored) {
                // the console is gone: the server goes on until stopped
            }
        }, "Console");
        reader.setDaemon(true);
        reader.start();

        System.out.println("Done. Type nlag help, or a host command (join, quit, spawn, lag, mobs, pluginmsg, wgregion, stop).");
        while (server.isRunning()) {
            long start = System.nanoTime();
            server.tick();
            long left = 50 - (System.nanoTime() - start) / 1_000_000;
            if (left > 0) Thread.sleep(left);
        }
        server.shutdown();
        System.exit(0);
    }
}
