// Stand-in for the server console as a command sender: every permission, prints "[console] text".
package org.bukkit.command;

import java.util.Collections;
import java.util.List;
import java.util.ArrayList;

public class ConsoleCommandSender implements CommandSender {
    /** Every line the console was sent. */
    public final List<String> messages = Collections.synchronizedList(new ArrayList<>());

    @Override
    public String getName() { return "CONSOLE"; }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        System.out.println("[console] " + message);
    }

    @Override
    public void sendMessage(String[] lines) {
        for (String line : lines) {
            sendMessage(line);
        }
    }

    @Override
    public boolean hasPermission(String node) { return true; }
}
