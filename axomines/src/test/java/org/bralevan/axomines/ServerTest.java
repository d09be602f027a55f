package org.bralevan.axomines;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

import standin.StandInServer;

/**
 * Base of the job tests: starts the stand-in server on a fresh folder with the plugin as its
 * plugin.yml and resources in target/classes describe it, and drives it with console lines.
 */
public abstract class ServerTest {
    @TempDir
    protected Path folder;
    protected StandInServer server;
    private ByteArrayOutputStream output;

    @BeforeEach
    void startServer() {
        start();
    }

    @AfterEach
    void stopServer() {
        server.stop();
    }

    /**
     * Starts the server; files a test puts into the folder before are there at enable. Named extra
     * plugins only appear enabled.
     */
    protected void start(String... extraPlugins) {
        output = new ByteArrayOutputStream();
        PrintStream out = new PrintStream(output, true, StandardCharsets.UTF_8);
        server = StandInServer.start(folder, out, List.of(Path.of("target/classes")), extraPlugins);
    }

    /** Stops and starts the server on the same folder, as a server restart does. */
    protected void restart() {
        server.stop();
        start();
    }

    /** Runs the console lines in order and returns what was printed meanwhile. */
    protected String run(String... lines) {
        int mark = printed().length();
        for (String line : lines) {
            server.console(line);
        }
        return printed().substring(mark);
    }

    /** Everything printed since the server started. */
    protected String printed() {
        return output.toString(StandardCharsets.UTF_8);
    }

    /**
     * Joins an operator named Alex and creates an active mine "quarry" over 0 60 0 .. 4 64 4 with
     * the wand and the editor's save button, then waits for the save (it puts the mine in the
     * index tracking and mining look it up in).
     */
    protected String createQuarry() {
        return run("join Alex", "op Alex", "as Alex /am create quarry", "interact Alex left 0 60 0",
                "interact Alex right 4 64 4", "sleep 0.1", "click Alex 42", "close Alex", "sleep 0.1");
    }

    /** A file in the plugin's data folder, plugins/AxoMines. */
    protected Path dataFile(String file) {
        return folder.resolve("plugins/AxoMines").resolve(file);
    }

    /** The text of a file in the plugin's data folder. */
    protected String readData(String file) throws IOException {
        return Files.readString(dataFile(file));
    }

    /** Replaces text in a file of the data folder, asserting the text is there. */
    protected void replace(String file, String from, String to) throws IOException {
        String text = readData(file);
        assertTrue(text.contains(from), from);
        Files.writeString(dataFile(file), text.replace(from, to));
    }

    /** The saved file of the mine quarry. */
    protected String mineFile() throws IOException {
        return readData("mines/quarry.yml");
    }

    /** Asserts the output contains every part. */
    protected static void has(String out, String... parts) {
        for (String part : parts) {
            assertTrue(out.contains(part), () -> "missing <" + part + "> in:\n" + out);
        }
    }

    /** How often the part occurs in the output. */
    protected static int count(String out, String part) {
        return out.split(java.util.regex.Pattern.quote(part), -1).length - 1;
    }
}
