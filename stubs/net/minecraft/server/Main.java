// Stand-in for Minecraft's dedicated server Main: loads the mods, ticks the server 20 times a second, reads the console.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.LinkedBlockingQueue;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.ModLoader;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.common.world.chunk.TicketController;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Main {
    private static final Logger LOGGER = LoggerFactory.getLogger("Server");
    private static final String END = "\u0000end";

    private Main() {
    }

    // Console: "join <name>", "as <name> <command>", "stop"; anything else runs as the console. End of input stops too.
    public static void main(String[] args) throws InterruptedException {
        // The world's saved data lives in ./world, as a dedicated server's does (-Dvallanor.worldDir=... elsewhere).
        if (System.getProperty("vallanor.worldDir") == null) System.setProperty("vallanor.worldDir", "world");
        ModLoader.load(Dist.DEDICATED_SERVER);
        MinecraftServer server = new MinecraftServer();
        for (TicketController c : RegisterTicketControllersEvent.controllers()) c.validate(server.overworld());
        ServerPlayer.echoMessagesToConsole = true;
        Commands commands = new Commands();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands.getDispatcher()));

        LinkedBlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) input.add(line);
            } catch (IOException e) {
                LOGGER.error("Console read failed", e);
            }
            input.add(END);
        }, "Server console handler");
        reader.setDaemon(true);
        reader.start();
        LOGGER.info("Done! Commands: join <name>, as <name> <command>, stop, or a command run as the console");

        boolean[] running = {true};
        long next = System.nanoTime();
        while (running[0]) {
            server.runTick(() -> {
                for (String line; running[0] && (line = input.poll()) != null; ) running[0] = handle(server, commands, line.trim());
            });
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            else next = System.nanoTime();
        }
        LOGGER.info("Stopping server");
        server.stopServer();
        System.exit(0);
    }

    private static boolean handle(MinecraftServer server, Commands commands, String line) {
        if (line.equals(END)) {
            LOGGER.info("End of console input");
            return false;
        }
        if (line.isEmpty()) return true;
        if (line.equals("stop")) return false;
        if (line.startsWith("join ")) {
            String name = line.substring(5).trim();
            if (server.getPlayerList().getPlayerByName(name) != null) LOGGER.info("{} is already here", name);
            else LOGGER.info("{} joined the game", server.joinPlayer(name).getScoreboardName());
            return true;
        }
        if (line.startsWith("as ")) {
            String rest = line.substring(3).trim();
            int space = rest.indexOf(' ');
            String name = space < 0 ? rest : rest.substring(0, space);
            ServerPlayer player = server.getPlayerList().getPlayerByName(name);
            if (player == null) LOGGER.info("No player named {}", name);
            else if (space < 0) LOGGER.info("Usage: as <name> <command>");
            else commands.performPrefixedCommand(CommandSourceStack.forPlayer(player), rest.substring(space + 1).trim());
            return true;
        }
        commands.performPrefixedCommand(CommandSourceStack.console(server), line);
        return true;
    }
}
