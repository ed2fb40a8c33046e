// Stand-in for the Minecraft server's console: loads plug-ins, turns typed lines into commands and events, ticks the main thread.
package standin;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import de.lanribex.brauxp.XPVaultProcessor;
import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.permission.Permission;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.block.Chest;
import org.bukkit.block.Sign;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockDamageEvent;
import org.bukkit.event.block.BlockPistonExtendEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerPreLoginEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.ServicesManager;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Drives a scripted server from text lines: each line becomes either a command dispatched through
 * the server or a Bukkit event fired at the enabled plug-ins, and the outcome is printed, while
 * main() ticks the scheduler about every 50 ms between lines. A line that throws a
 * RuntimeException prints the matching usage entries and the run goes on. Unlike a real server,
 * players act only through these lines, and nothing ticks while a line is being handled except
 * during wait.
 */
public class Console {
    private static final String[] USAGE = {
        "/<command> [args]", "<player> /<command> [args]", "join <player>", "quit <player>",
        "perm <player> <node> [true|false]", "op <player> [true|false]", "money <player> <amount>", "xp <player> <amount>",
        "tp <player> <x> <y> <z>", "look <player> <x> <y> <z>", "sneak <player> true|false",
        "hold <player> <MATERIAL>[:data] [amount]", "give <player> <MATERIAL>[:data] [amount]",
        "set <x> <y> <z> <MATERIAL>[:data]", "fill <x1> <y1> <z1> <x2> <y2> <z2> <MATERIAL>[:data]",
        "place <player> <x> <y> <z> <MATERIAL>[:data] [<ax> <ay> <az>]", "break <player> <x> <y> <z>",
        "click <player> left|right <x> <y> <z>", "click <player> air", "use <player> <other>",
        "piston <x> <y> <z> <FACE>", "inventory <player>", "wait <ticks>", "show <x> <y> <z>", "status <player>"};

    private final Server server;
    private final World world;

    /** Makes the server with the world "world", registers the services and installs the server in Bukkit. */
    public Console(File workDir) {
        server = new Server(workDir);
        world = server.addWorld("world");
        Bukkit.setServer(server);
        ServicesManager services = server.getServicesManager();
        services.register(Economy.class, new Economy(), null, ServicePriority.Normal);
        services.register(Permission.class, new Permission(), null, ServicePriority.Normal);
        services.register(XPVaultProcessor.class, new XPVaultProcessor(), null, ServicePriority.Normal);
    }

    public Server server() { return server; }

    public World world() { return world; }

    public Economy economy() { return server.getServicesManager().getRegistration(Economy.class).getProvider(); }

    /** A player the server knows (online or not), or null. */
    public Player player(String name) { return server.getKnownPlayer(name); }

    /** Loads the plug-in jar or classes folder and enables it. */
    public Plugin load(File jarOrDir) {
        Plugin plugin = server.getPluginManager().loadPlugin(jarOrDir);
        server.getPluginManager().enablePlugin(plugin);
        return plugin;
    }

    public void close() { server.getPluginManager().disablePlugins(); }

    /** Runs one input line on the calling thread (the main thread); a line it can't read gets a usage. */
    public void line(String text) {
        String[] w = text.trim().split(" +");
        if (w[0].isEmpty() || w[0].startsWith("#")) {
            return;
        }
        try {
            run(w, text.trim());
        } catch (RuntimeException e) {
            String key = w[0].startsWith("/") ? "/" : w.length > 1 && w[1].startsWith("/") ? "<player> /" : w[0] + " ";
            boolean found = false;
            for (String u : USAGE) {
                if (u.startsWith(key)) {
                    System.out.println("[usage] " + u + "  (" + e.getMessage() + ")");
                    found = true;
                }
            }
            if (!found) {
                System.out.println("[usage] one of: " + String.join(" | ", USAGE));
            }
        }
    }

    private void run(String[] w, String text) {
        if (text.startsWith("/")) {
            command(server.getConsoleSender(), text.substring(1));
            return;
        }
        if (w.length > 1 && w[1].startsWith("/")) {
            command(online(w[0]), text.substring(text.indexOf('/') + 1));
            return;
        }
        switch (w[0]) {
            case "join" -> {
                if (server.getPlayerExact(w[1]) != null) {
                    throw new IllegalArgumentException(w[1] + " is already online");
                }
                // AsyncPlayerPreLoginEvent is fired here on the calling thread, whereas Bukkit
                // fires it off the main thread; the player joins only when the listeners leave the
                // result at ALLOWED.
                if (fire(new AsyncPlayerPreLoginEvent(w[1], new OfflinePlayer(w[1]).getUniqueId())).getLoginResult()
                        == AsyncPlayerPreLoginEvent.Result.ALLOWED) {
                    Player p = server.player(w[1]);
                    p.setOnline(true);
                    fire(new PlayerJoinEvent(p));
                }
            }
            case "quit" -> {
                Player p = online(w[1]);
                fire(new PlayerQuitEvent(p));
                p.setOnline(false);
            }
            case "perm" -> server.player(w[1]).setPermission(w[2], w.length < 4 || bool(w[3]));
            case "op" -> server.player(w[1]).setOp(w.length < 3 || bool(w[2]));
            case "money" -> economy().setBalance(w[1], Double.parseDouble(w[2]));
            case "xp" -> server.player(w[1]).setTotalExperience(Integer.parseInt(w[2]));
            case "tp" -> online(w[1]).teleport(new Location(world, num(w[2]), num(w[3]), num(w[4])));
            case "look" -> online(w[1]).lookAt(num(w[2]), num(w[3]), num(w[4]));
            case "sneak" -> online(w[1]).setSneaking(bool(w[2]));
            case "hold" -> online(w[1]).getInventory().setItem(0, item(w));
            case "give" -> online(w[1]).getInventory().addItem(item(w));
            case "set" -> fill(block(w, 1), block(w, 1), w[4]);
            case "fill" -> fill(block(w, 1), block(w, 4), w[7]);
            case "place" -> {
                Player p = online(w[1]);
                Block b = block(w, 2);
                Block against = w.length > 8 ? block(w, 6) : b.getRelative(BlockFace.DOWN);
                Material type = b.getType(), placed = material(w[5]);
                byte data = b.getData();
                b.setType(placed);
                b.setData(data(w[5]));
                if (fire(new BlockPlaceEvent(b, against, p)).isCancelled()) {
                    b.setType(type);
                    b.setData(data);
                }
            }
            case "break" -> {
                Player p = online(w[1]);
                Block b = block(w, 2);
                if (!fire(new BlockDamageEvent(p, b)).isCancelled() && !fire(new BlockBreakEvent(b, p)).isCancelled()) {
                    b.breakNaturally();
                }
            }
            case "click" -> {
                Player p = online(w[1]);
                boolean air = w[w.length - 1].equals("air"), left = w[2].equals("left");
                if (!air && !left && !w[2].equals("right")) {
                    throw new IllegalArgumentException("left or right");
                }
                Action action = air ? (left ? Action.LEFT_CLICK_AIR : Action.RIGHT_CLICK_AIR) : left ? Action.LEFT_CLICK_BLOCK : Action.RIGHT_CLICK_BLOCK;
                fire(new PlayerInteractEvent(p, action, air ? null : block(w, 3)));
            }
            case "use" -> fire(new PlayerInteractEntityEvent(online(w[1]), online(w[2])));
            case "piston" -> {
                Block piston = block(w, 1);
                BlockFace face = BlockFace.valueOf(w[4].toUpperCase());
                List<Block> pushed = new ArrayList<>();
                // Collects up to 12 non-air blocks in a row and fires even if more lie behind
                // them, and blocks a real piston cannot move are still listed; a vanilla piston
                // does not extend when it would have to push more than 12 blocks.
                for (Block b = piston.getRelative(face); b.getType() != Material.AIR && pushed.size() < 12; b = b.getRelative(face)) {
                    pushed.add(b);
                }
                fire(new BlockPistonExtendEvent(piston, pushed, face));
            }
            case "inventory" -> fire(new InventoryClickEvent(online(w[1])));
            case "wait" -> {
                // Each tick follows a 50 ms sleep, so waiting n ticks takes about n × 50 ms; an
                // interrupt ends the wait early and restores the interrupt flag.
                for (int n = num(w[1]); n > 0; n--) {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                    server.getScheduler().tick();
                }
            }
            case "show" -> {
                Block b = block(w, 1);
                BlockState state = b.getState();
                System.out.println("[show] " + b + (state instanceof Sign ? " lines " + String.join("|", ((Sign) state).getLines()) : "")
                        + (state instanceof Chest ? " items " + ((Chest) state).getInventory() : ""));
            }
            case "status" -> {
                Player p = server.player(w[1]);
                System.out.println("[status] " + p.getName() + (p.isOnline() ? " online" : " offline") + " at " + p.getLocation()
                        + " facing " + p.getFacing() + ", compass " + p.getCompassTarget() + ", balance " + economy().getBalance(p.getName())
                        + ", xp " + p.getTotalExperience() + ", op " + p.isOp() + ", sneaking " + p.isSneaking()
                        + ", permissions set " + p.getPermissions() + ", granted " + p.getGranted() + ", inventory " + p.getInventory());
            }
            default -> throw new IllegalArgumentException("unknown line");
        }
    }

    private void command(CommandSender sender, String line) {
        if (!server.dispatchCommand(sender, line)) {
            sender.sendMessage("Unknown command: /" + line.split(" ")[0]);
        }
    }

    /** Passes the event to the listeners and prints whether it was cancelled. */
    private <E extends Event> E fire(E event) {
        server.getPluginManager().callEvent(event);
        System.out.println("[event] " + event.getEventName() + (event.isCancelled() ? " cancelled" : " not cancelled"));
        return event;
    }

    private Player online(String name) {
        Player p = server.getPlayerExact(name);
        if (p == null) {
            throw new IllegalArgumentException(name + " is not online");
        }
        return p;
    }

    private Block block(String[] w, int i) { return world.getBlockAt(num(w[i]), num(w[i + 1]), num(w[i + 2])); }

    private void fill(Block a, Block b, String spec) {
        Material type = material(spec);
        for (int x = Math.min(a.getX(), b.getX()); x <= Math.max(a.getX(), b.getX()); x++) {
            for (int y = Math.min(a.getY(), b.getY()); y <= Math.max(a.getY(), b.getY()); y++) {
                for (int z = Math.min(a.getZ(), b.getZ()); z <= Math.max(a.getZ(), b.getZ()); z++) {
                    world.getBlockAt(x, y, z).setType(type);
                    world.getBlockAt(x, y, z).setData(data(spec));
                }
            }
        }
    }

    /** "hold"/"give": MATERIAL[:data] [amount] from the third word. */
    private static ItemStack item(String[] w) {
        return new ItemStack(material(w[2]), w.length > 3 ? num(w[3]) : 1, data(w[2]));
    }

    /** The material of "NAME[:data]" or "id[:data]". */
    private static Material material(String spec) {
        String name = spec.split(":")[0];
        Material m = name.matches("\\d+") ? Material.getMaterial(Integer.parseInt(name)) : Material.getMaterial(name);
        if (m == null) {
            throw new IllegalArgumentException("unknown material " + name);
        }
        return m;
    }

    private static byte data(String spec) { return spec.contains(":") ? Byte.parseByte(spec.substring(spec.indexOf(':') + 1)) : 0; }

    private static int num(String s) { return Integer.parseInt(s); }

    private static boolean bool(String s) {
        if (!s.equals("true") && !s.equals("false")) {
            throw new IllegalArgumentException("true or false expected");
        }
        return s.equals("true");
    }

    /**
     * Loads the plug-ins named on the command line, then runs the lines of standard input while the
     * main thread ticks 20 times a second. At the end of the input the remaining tasks run and the
     * plug-ins are disabled.
     */
    public static void main(String[] args) throws InterruptedException {
        Console console = new Console(new File("."));
        for (String arg : args) {
            console.load(new File(arg));
        }
        BlockingQueue<List<String>> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String l; (l = in.readLine()) != null; ) {
                    input.add(List.of(l));
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            input.add(List.of());
        }, "console reader");
        reader.setDaemon(true);
        reader.start();
        BukkitScheduler scheduler = console.server.getScheduler();
        long next = System.currentTimeMillis() + 50;
        // A null poll means the 50 ms slot ran out with no line, while the empty list the reader
        // adds after end of input or an I/O error ends the loop; raising next to at least the
        // current time drops missed ticks rather than running them all at once.
        for (List<String> l; (l = input.poll(Math.max(0, next - System.currentTimeMillis()), TimeUnit.MILLISECONDS)) == null || !l.isEmpty(); ) {
            if (l != null) {
                console.line(l.get(0));
            }
            if (System.currentTimeMillis() >= next) {
                scheduler.tick();
                next = Math.max(next + 50, System.currentTimeMillis());
            }
        }
        // After the input ends, queued tasks run back to back with no 50 ms spacing, and this
        // stops after 6000 ticks even if tasks remain, such as a repeating task.
        for (int i = 0; i < 6000 && scheduler.hasPendingTasks(); i++) {
            scheduler.tick();
        }
        console.close();
        System.exit(0);
    }
}
