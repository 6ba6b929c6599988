/*
 * Stand-in for the server's start: loads the plug-in jars named on the command line, ticks 20 times
 * a second on the main thread, and hands it the console lines that another thread reads.
 */
package org.bukkit.craftbukkit;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class Main {
    private static final long TICK_NANOS = 50_000_000L;

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        CraftServer server = new CraftServer(Path.of(""));
        for (String file : args) server.load(Path.of(file));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            new BufferedReader(new InputStreamReader(System.in)).lines().forEach(lines::add);
            // The end of the input stops the server as "stop" would.
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        long nextTick = System.nanoTime();
        while (!server.isStopped()) {
            String line = lines.poll(nextTick - System.nanoTime(), TimeUnit.NANOSECONDS);
            if (line == null) {
                server.tick();
                nextTick += TICK_NANOS;
            } else if (!line.isBlank()) {
                try {
                    server.run(line);
                } catch (RuntimeException exception) {
                    server.print("Error: " + exception);
                }
            }
        }
    }
}
