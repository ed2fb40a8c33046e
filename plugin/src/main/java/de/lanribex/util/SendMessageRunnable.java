package de.lanribex.util;

import java.lang.ref.WeakReference;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.scheduler.BukkitRunnable;

/**
 * Sends a message to a CommandSender when run, so the call can be
 * scheduled as a BukkitRunnable instead of being made directly.
 */
public class SendMessageRunnable extends BukkitRunnable {
	
	/**
	 * Held weakly so a queued message does not keep a departed sender alive. If it has been
	 * collected, nothing is sent.
	 */
	private final WeakReference<CommandSender> receiver;
	private final String[] message;
	
	public SendMessageRunnable(CommandSender receiver, String message) {
		this.receiver = new WeakReference<CommandSender>(receiver);
		this.message = new String[] { message };
	}
	
	public SendMessageRunnable(CommandSender receiver, List<String> messages) {
		this.receiver = new WeakReference<CommandSender>(receiver);
		// The list is copied when constructed, so later changes to it are not sent.
		this.message = messages.toArray(new String[messages.size()]);
	}
	
	
	@Override
	public void run() {
		if(receiver == null || message == null || message.length == 0)  {
			// nothing to send
			return;
		}
		
		final CommandSender sender = receiver.get();
		
		if (sender == null) {
			// sender no longer available
			return;
		}
		sender.sendMessage(message);
	}
	
}
