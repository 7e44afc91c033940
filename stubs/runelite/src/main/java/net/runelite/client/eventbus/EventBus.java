// Stand-in for the RuneLite client API type of the same name, written from the agent's calls
// (only the members the agent uses), not from the real library.
package net.runelite.client.eventbus;

import java.lang.reflect.Method;
import java.util.function.Consumer;

/**
 * The client's event bus. subscribers is the Guava Multimap (event class -> Subscriber) the
 * running client hands in; it is reached through the Multimap interface by reflection, so this
 * API module compiles without Guava (the agent reads the field the same way).
 */
public class EventBus {
	private final Object subscribers;
	private final Method put;
	private final Method get;

	public EventBus(final Object subscribers) {
		this.subscribers = subscribers;
		try {
			final Class<?> multimap = Class.forName("com.google.common.collect.Multimap", false,
					subscribers.getClass().getClassLoader());
			put = multimap.getMethod("put", Object.class, Object.class);
			get = multimap.getMethod("get", Object.class);
		} catch (final ReflectiveOperationException error) {
			throw new IllegalArgumentException("subscribers must be a Guava Multimap", error);
		}
	}

	/** Subscribes object to events of eventClass; method is called for each posted event. */
	public <T> void register(final Class<T> eventClass, final Object object, final Consumer<T> method) {
		try {
			// The subscription goes into the handed-in multimap in place, so an immutable Guava
			// multimap fails here as IllegalStateException, while RuneLite rebuilds its immutable
			// map on each register.
			put.invoke(subscribers, eventClass, new Subscriber(object, event -> method.accept(eventClass.cast(event))));
		} catch (final ReflectiveOperationException error) {
			throw new IllegalStateException(error);
		}
	}

	public void post(final Object event) {
		final Iterable<?> matching;
		try {
			matching = (Iterable<?>) get.invoke(subscribers, event.getClass());
		} catch (final ReflectiveOperationException error) {
			throw new IllegalStateException(error);
		}
		// An exception from one subscriber ends the loop and reaches the caller, whereas
		// RuneLite's bus catches each subscriber's exception and goes on.
		for (final Object subscriber : matching) {
			((Subscriber) subscriber).method.accept(event);
		}
	}

	/** One subscription: the subscribing object and the method that receives the event. */
	public static final class Subscriber {
		private final Object object;
		private final Consumer<Object> method;

		Subscriber(final Object object, final Consumer<Object> method) {
			this.object = object;
			this.method = method;
		}

		public Object getObject() {
			return object;
		}
	}
}
