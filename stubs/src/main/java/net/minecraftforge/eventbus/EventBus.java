// Stand-in for Forge's EventBus (net.minecraftforge.eventbus): calls @SubscribeEvent methods by event type.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.SubscribeEvent;

public class EventBus implements IEventBus {
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    @Override
    public void register(Object target) {
        // Forge ignores a second register of the same target. This stub adds its listeners again,
        // so they run twice per post.
        boolean statics = target instanceof Class<?>;
        Class<?> type = statics ? (Class<?>) target : target.getClass();
        List<Listener> found = new ArrayList<>();
        for (Class<?> c = type; c != null && c != Object.class; c = statics ? null : c.getSuperclass()) {
            // Forge's bus takes only public @SubscribeEvent methods (static ones inherited too),
            // but this stub also takes non-public ones, made accessible below, and for a Class
            // scans only that class.
            for (Method method : c.getDeclaredMethods()) {
                SubscribeEvent annotation = method.getAnnotation(SubscribeEvent.class);
                if (annotation == null || Modifier.isStatic(method.getModifiers()) != statics) {
                    continue;
                }
                Class<?>[] parameters = method.getParameterTypes();
                if (parameters.length != 1 || !Event.class.isAssignableFrom(parameters[0])) {
                    throw new IllegalArgumentException("Method " + method + " has @SubscribeEvent annotation, "
                            + "but requires one argument of an Event type");
                }
                method.setAccessible(true);
                found.add(new Listener(statics ? null : target, method, parameters[0], annotation));
            }
        }
        found.sort(Comparator.comparing(listener -> listener.method.getName()));
        synchronized (listeners) {
            for (Listener listener : found) {
                int index = listeners.size();
                while (index > 0 && listeners.get(index - 1).annotation.priority().ordinal()
                        > listener.annotation.priority().ordinal()) {
                    index--;
                }
                listeners.add(index, listener);
            }
        }
    }

    @Override
    public boolean post(Event event) {
        for (Listener listener : listeners) {
            if (!listener.eventType.isInstance(event)) {
                continue;
            }
            if (event.isCanceled() && !listener.annotation.receiveCanceled()) {
                continue;
            }
            try {
                listener.method.invoke(listener.owner, event);
            } catch (InvocationTargetException e) {
                Throwable cause = e.getCause();
                if (cause instanceof RuntimeException runtime) {
                    throw runtime;
                }
                if (cause instanceof Error error) {
                    throw error;
                }
                throw new RuntimeException(cause);
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
        return event.isCanceled();
    }

    private record Listener(Object owner, Method method, Class<?> eventType, SubscribeEvent annotation) {
    }
}
