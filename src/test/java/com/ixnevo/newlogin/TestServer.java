package com.ixnevo.newlogin;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PipedReader;
import java.io.PipedWriter;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.bukkit.configuration.file.YamlConfiguration;

import standin.ConsoleServer;

/**
 * Runs the stand-in server in-process on the packaged plug-in jar: console lines go in as typed,
 * and what the server prints is read back in order.
 */
final class TestServer {
    final Path folder;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();
    private final PipedWriter input = new PipedWriter();
    private final Thread thread;
    private int mark;

    /** Starts in the folder, with the path and value pairs written over the plug-in's config.yml. */
    TestServer(Path folder, Object... settings) throws Exception {
        this.folder = folder;
        Path config = file("config.yml");
        Files.createDirectories(config.getParent());
        if (settings.length > 0) {
            if (!Files.exists(config)) {
                try (InputStream in = TestServer.class.getResourceAsStream("/config.yml")) {
                    Files.copy(in, config);
                }
            }
            YamlConfiguration yaml = YamlConfiguration.loadConfiguration(config.toFile());
            for (int i = 0; i < settings.length; i += 2) {
                yaml.set((String) settings[i], settings[i + 1]);
            }
            yaml.save(config.toFile());
        }
        Files.copy(Path.of("target/NewLogin-4.0.2.jar"), folder.resolve("plugins/NewLogin-4.0.2.jar"),
                StandardCopyOption.REPLACE_EXISTING);
        BufferedReader reader = new BufferedReader(new PipedReader(input));
        PrintStream out = new PrintStream(output, true, UTF_8);
        thread = new Thread(() -> {
            try {
                ConsoleServer.run(folder.toFile(), reader, out);
            } catch (Exception e) {
                e.printStackTrace(out);
            }
        });
        thread.start();
        await("NewLogin 4.0.2 enabled.");
    }

    Path file(String name) {
        return folder.resolve("plugins/NewLogin/" + name);
    }

    String read(String name) throws IOException {
        return Files.readString(file(name));
    }

    void send(String... lines) throws IOException {
        for (String line : lines) {
            input.write(line + "\n");
        }
        input.flush();
    }

    String output() {
        return output.toString(UTF_8);
    }

    /** Waits until each text is printed, in this order and after what was awaited before. */
    void await(String... texts) throws InterruptedException {
        for (String text : texts) {
            long end = System.currentTimeMillis() + 15000;
            int at;
            while ((at = output().indexOf(text, mark)) < 0) {
                if (System.currentTimeMillis() > end) {
                    fail("Not printed: " + text + "\n--- after ---\n" + output().substring(mark));
                }
                Thread.sleep(10);
            }
            mark = at + text.length();
        }
    }

    /** Types the line and waits for the texts it prints. */
    void expect(String line, String... texts) throws Exception {
        send(line);
        await(texts);
    }

    void stop() throws Exception {
        send("stop");
        thread.join(60000);
    }
}
