// Stand-in for the SpawnPK client's event bus (field p of the client).
package rs.runelite;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public final class EventBus {
    private final List<Object[]> subscribers = new CopyOnWriteArrayList<>();

    public void register(Class<?> type, Consumer<Object> handler, float priority) {
        subscribers.add(new Object[] {type, handler});
    }

    @SuppressWarnings("unchecked")
    public void post(Object event) {
        for (Object[] subscriber : subscribers) {
            if (((Class<?>) subscriber[0]).isInstance(event)) ((Consumer<Object>) subscriber[1]).accept(event);
        }
    }
}
