// Stand-in for the Paper server: started in a server folder, it loads every jar in plugins/, ticks
// 20 times a second and runs console lines from standard input until "stop" or end of input.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import org.bukkit.Server;

public final class Main {
    private Main() {}

    public static void main(String[] args) throws Exception {
        Server server = new Server();
        File pluginsFolder = new File("plugins");
        pluginsFolder.mkdirs();
        File[] jars = pluginsFolder.listFiles((dir, name) -> name.endsWith(".jar"));
        // Jars load in file-name order, each through its own class loader whose parent is the
        // server's, and a failure is printed and skipped; Paper instead orders plugins by the
        // dependencies their plugin.yml files declare.
        Arrays.sort(jars);
        for (File jar : jars) {
            try {
                server.loadPlugin(new URLClassLoader(new URL[] {jar.toURI().toURL()}, Main.class.getClassLoader()), pluginsFolder);
            } catch (Exception e) {
                server.print("[server] could not load " + jar.getName() + ": " + e);
            }
        }
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> readConsole(lines), "Console");
        reader.setDaemon(true);
        reader.start();
        long nextTick = System.nanoTime();
        while (true) {
            for (String line; (line = lines.poll()) != null; ) {
                if (line.trim().equalsIgnoreCase("stop")) {
                    server.shutdown();
                    System.exit(0);
                }
                server.runLine(line);
            }
            server.tick(1);
            nextTick += 50_000_000L;
            Thread.sleep(Math.max(0, (nextTick - System.nanoTime()) / 1_000_000));
        }
    }

    /** Queues the lines read; "wait SECONDS" pauses the reading while the server goes on ticking. */
    private static void readConsole(BlockingQueue<String> lines) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                String[] words = line.trim().split("\\s+");
                if (words.length == 2 && words[0].equalsIgnoreCase("wait")) {
                    Thread.sleep((long) (Double.parseDouble(words[1]) * 1000));
                } else {
                    lines.add(line);
                }
            }
        } catch (IOException | InterruptedException | NumberFormatException e) {
            System.err.println("Console: " + e);
        }
        lines.add("stop");
    }
}
