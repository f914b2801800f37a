/*
 * Starts `net.minecraft.server.Main` as its own process in a temporary world folder, types console
 * commands on its standard input and compares the whole standard output with the expected replies.
 * Commands run as named players through the `as` prefix, and `stop` ends the server so its output
 * stream closes.
 */
package com.vallanor;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The dedicated server started as the README starts it, its console fed on standard input. */
class SquadConsoleTest {
    @Test
    void squadMadeFilledAndListedFromTheConsoleWithItsRefusals(@TempDir Path world) throws Exception {
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // The process uses the test JVM's java executable and class path; standard error is
        // discarded, so only the lines on standard output are compared.
        Process server = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "net.minecraft.server.Main")
                .directory(world.toFile()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
        server.getOutputStream().write(String.join("\n", "join Alice", "join Bob",
                "as Alice squad create", "as Alice squad create Red Team", "as Bob squad create red team",
                "as Alice squad add Bob", "as Bob squad add Alice", "as Bob squad info", "stop", "").getBytes(StandardCharsets.UTF_8));
        // Closing standard input after the final empty line ends the input; `readAllBytes` then
        // blocks until the server closes its output after `stop`.
        server.getOutputStream().close();
        String out = new String(server.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        server.waitFor(60, TimeUnit.SECONDS);
        // The joins print nothing, and the list must match line for line, so any extra output
        // fails the test; the bare create lacks a name, "red team" clashes with Red Team despite
        // the case, and only the leader (marked ★) may add.
        assertEquals(List.of(
                "[to Alice] Unknown or incomplete command: squad create",
                "[to Alice] Squad Red Team created",
                "[to Bob] A squad named red team already exists",
                "[to Bob] You joined squad Red Team (added by Alice)",
                "[to Alice] Bob added to squad Red Team",
                "[to Bob] Only the squad leader can do that",
                "[to Bob] Squad Red Team: Alice ★, Bob"), out.lines().toList());
        assertEquals(0, server.exitValue());
    }
}
