// Stand-in of Paper's API for running NeuroLag here: written from what NeuroLag calls, not Paper's code.
package org.bukkit.command;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;

/** The server console: it prints, and keeps, what it is sent. */
public class ConsoleCommandSender implements CommandSender {
    private final List<String> received = new CopyOnWriteArrayList<>();

    @Override public String getName()                      { return "CONSOLE"; }
    @Override public boolean hasPermission(String permission) { return true; }
    @Override public void sendMessage(Component message)  { sendMessage(text(message)); }

    @Override
    public void sendMessage(String message) {
        String line = text(message);
        received.add(line);
        System.out.println(line);
    }

    /** Everything the console was sent, oldest first. */
    public List<String> getReceived() { return received; }

    /** Text without its colour codes. */
    public static String text(String legacy) { return legacy.replaceAll("§.", ""); }

    public static String text(Component c) { return text(LegacyComponentSerializer.legacySection().serialize(c)); }
}
