package me.evrilor.recycledtrash;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.bukkit.Server;

import standin.Console;

/**
 * Starts the stand-in server in a folder whose plugins/ links to the plugin built in
 * target/classes, and runs console lines on it. Ticks run only when a line asks for them.
 */
final class ServerHarness implements AutoCloseable {
    final Path folder;
    private final List<String> output = Collections.synchronizedList(new ArrayList<>());
    private Console console;
    private boolean running;

    ServerHarness(Path folder) throws IOException {
        this.folder = folder;
        Path plugins = Files.createDirectories(folder.resolve("plugins"));
        Files.createSymbolicLink(plugins.resolve("RecycledTrash-classes"), Path.of("target/classes").toAbsolutePath());
    }

    /** Writes a file of the plugin's data folder, such as config.yml, before a start. */
    ServerHarness write(String name, String text) throws IOException {
        Files.createDirectories(data(name).getParent());
        Files.writeString(data(name), text);
        return this;
    }

    /** Replaces text in config.yml, as a server owner edits it. */
    void edit(String from, String to) throws IOException {
        String config = Files.readString(data("config.yml"));
        assertTrue(config.contains(from), from);
        Files.writeString(data("config.yml"), config.replace(from, to));
    }

    /** Fails unless the output holds every part. */
    static void assertHas(String output, String... parts) {
        for (String part : parts) assertTrue(output.contains(part), "no '" + part + "' in:\n" + output);
    }

    ServerHarness start() {
        Server server = new Server(folder.toFile(), output::add);
        console = new Console(server);
        running = true;
        server.start();
        return this;
    }

    void stop() {
        running = false;
        console.run("stop");
    }

    /** Runs console lines and returns what they printed. */
    String run(String... lines) {
        int from = output.size();
        for (String line : lines) console.run(line);
        synchronized (output) {
            return String.join("\n", output.subList(from, output.size()));
        }
    }

    /** Everything printed since the harness was made. */
    String log() {
        synchronized (output) {
            return String.join("\n", output);
        }
    }

    Path data(String name) {
        return folder.resolve("plugins/RecycledTrash").resolve(name);
    }

    @Override
    public void close() throws IOException {
        if (running) stop();
        Files.delete(folder.resolve("plugins/RecycledTrash-classes"));
    }
}
