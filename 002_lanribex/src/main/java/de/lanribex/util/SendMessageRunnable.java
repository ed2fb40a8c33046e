package de.lanribex.util;

import java.lang.ref.WeakReference;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * A runnable that sends a (list of) messages to a command sender.
 */
public class SendMessageRunnable extends BukkitRunnable {

    /** The receiver of the message.
     * Weakly referenced. */
    private final WeakReference<CommandSender> receiver;

    /** The message to send as arrays of lines. */
    private final String[] message;

    public SendMessageRunnable(CommandSender receiver, String message) {
        this.receiver = new WeakReference<>(receiver);
        this.message = new String[]{ message };
    }

    public SendMessageRunnable(CommandSender receiver, List<String> messages) {
        this.receiver = new WeakReference<>(receiver);
        // Copied into an array, so later changes to the list do not alter what is sent.
        this.message = messages.toArray(new String[messages.size()]);
    }

    @Override
    public void run() {
        if(this.receiver == null || this.message == null || this.message.length == 0) return;

        CommandSender recv = this.receiver.get();
        // The weak reference does not keep the sender alive, so it may be collected before the
        // task runs; then nothing is sent.
        if(recv == null) return;

        recv.sendMessage(this.message);
    }
}
