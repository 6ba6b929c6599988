/* Stand-in for Bukkit's PluginManager: registers listeners and runs each event through their handlers. */
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.plugin.java.JavaPlugin;

public final class PluginManager {
    private record Handler(Listener listener, Method method, EventHandler info) {
    }

    private final List<Handler> handlers = new ArrayList<>();

    /** Each method marked @EventHandler takes the events of its one parameter's type. */
    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method method : listener.getClass().getDeclaredMethods()) {
            EventHandler info = method.getAnnotation(EventHandler.class);
            if (info == null || method.getParameterCount() != 1) continue;
            method.setAccessible(true);
            handlers.add(new Handler(listener, method, info));
        }
    }

    /** LOWEST to MONITOR; an ignoreCancelled handler is skipped once the event is cancelled. */
    public void callEvent(Event event) {
        for (EventPriority priority : EventPriority.values()) {
            for (Handler handler : List.copyOf(handlers)) {
                if (handler.info.priority() != priority || !handler.method.getParameterTypes()[0].isInstance(event)
                    || handler.info.ignoreCancelled() && event.isCancelled()) continue;
                try {
                    handler.method.invoke(handler.listener, event);
                } catch (InvocationTargetException exception) {
                    throw new IllegalStateException("Could not pass " + event.getClass().getSimpleName(), exception.getCause());
                } catch (IllegalAccessException exception) {
                    throw new IllegalStateException(exception);
                }
            }
        }
    }
}
