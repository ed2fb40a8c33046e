// Stand-in for Bukkit's PluginManager: loads, enables and disables plug-ins and passes events to their listeners.
package org.bukkit.plugin;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method, EventHandler info) {
    }

    private final Server server;
    private final Map<String, Plugin> plugins = Collections.synchronizedMap(new LinkedHashMap<>());
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();
    /** plugin.yml's permission defaults: "true", "false", "op" or "not op". */
    private final Map<String, String> permissionDefaults = new ConcurrentHashMap<>();

    public PluginManager(Server server) {
        this.server = server;
    }

    /**
     * Loads a plug-in jar, or a folder with plugin.yml at its root, in a class loader that asks the
     * stand-ins' loader first. Its data folder is plugins/&lt;name&gt;/ under the server's working folder.
     */
    public Plugin loadPlugin(File file) {
        PluginDescriptionFile description = new PluginDescriptionFile(file);
        try {
            URLClassLoader loader = new URLClassLoader(new URL[] {file.toURI().toURL()}, getClass().getClassLoader());
            JavaPlugin plugin = Class.forName(description.getMain(), true, loader).asSubclass(JavaPlugin.class)
                    .getDeclaredConstructor().newInstance();
            plugin.init(server, description, new File(server.getWorkDir(), "plugins/" + description.getName()));
            description.getPermissions().forEach((node, entry) -> {
                if (entry.get("default") != null) {
                    permissionDefaults.put(node, entry.get("default").toString().toLowerCase());
                }
            });
            plugins.put(description.getName(), plugin);
            return plugin;
        } catch (IOException | ReflectiveOperationException e) {
            // Every failure caught here becomes an IllegalArgumentException, while Bukkit's
            // loadPlugin throws InvalidPluginException or InvalidDescriptionException.
            throw new IllegalArgumentException("Cannot load " + file + ": " + e, e);
        }
    }

    public Plugin getPlugin(String name) { return plugins.get(name); }

    public Plugin[] getPlugins() { return plugins.values().toArray(new Plugin[0]); }

    public String getPermissionDefault(String node) { return permissionDefaults.get(node); }

    /**
     * Neither this nor disablePlugin calls PluginEnableEvent or PluginDisableEvent, as Bukkit
     * does.
     */
    public void enablePlugin(Plugin plugin) {
        if (plugin.isEnabled()) {
            return;
        }
        plugin.getLogger().info("Enabling " + plugin.getName());
        try {
            ((JavaPlugin) plugin).setEnabled(true);
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE, "Error while enabling " + plugin.getName(), t);
            disablePlugin(plugin);
        }
    }

    /** Disables the plug-in; its listeners and tasks go. */
    public void disablePlugin(Plugin plugin) {
        if (!plugin.isEnabled()) {
            return;
        }
        plugin.getLogger().info("Disabling " + plugin.getName());
        try {
            ((JavaPlugin) plugin).setEnabled(false);
        } catch (Throwable t) {
            plugin.getLogger().log(Level.SEVERE, "Error while disabling " + plugin.getName(), t);
        }
        handlers.removeIf(h -> h.plugin == plugin);
        server.getScheduler().cancelTasks(plugin);
    }

    public void disablePlugins() {
        List<Plugin> list = new ArrayList<>(List.of(getPlugins()));
        Collections.reverse(list);
        list.forEach(this::disablePlugin);
    }

    /** Registers every public @EventHandler method of the listener that takes one event. */
    public void registerEvents(Listener listener, Plugin plugin) {
        for (Method m : listener.getClass().getMethods()) {
            EventHandler info = m.getAnnotation(EventHandler.class);
            // Only public methods are found here, and a plug-in that is not enabled is accepted,
            // while Bukkit also registers non-public handlers and refuses such a plug-in.
            if (info != null && m.getParameterCount() == 1 && Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                m.setAccessible(true);
                handlers.add(new Handler(plugin, listener, m, info));
            }
        }
    }

    /** Calls the handlers taking this event, LOWEST to MONITOR; ignoreCancelled ones skip a cancelled event. */
    public void callEvent(Event event) {
        List<Handler> list = new ArrayList<>();
        for (Handler h : handlers) {
            // A handler is chosen here when the event is an instance of its parameter type, not by
            // the event class's handler list as in Bukkit.
            if (h.method.getParameterTypes()[0].isInstance(event)) {
                list.add(h);
            }
        }
        list.sort(Comparator.comparing(h -> h.info.priority()));
        for (Handler h : list) {
            // Any event can be cancelled here, while Bukkit applies ignoreCancelled only to events
            // that implement Cancellable.
            if (h.info.ignoreCancelled() && event.isCancelled()) {
                continue;
            }
            try {
                h.method.invoke(h.listener, event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                h.plugin.getLogger().log(Level.SEVERE, "Could not pass event " + event.getEventName() + " to " + h.plugin.getName(),
                        e instanceof InvocationTargetException ? e.getCause() : e);
            }
        }
    }
}
