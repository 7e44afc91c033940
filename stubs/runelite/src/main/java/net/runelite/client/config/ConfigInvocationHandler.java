// Stand-in for the RuneLite client API type of the same name, written from the agent's calls
// (only the members the agent uses), not from the real library.
package net.runelite.client.config;

import java.lang.invoke.MethodHandles;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

/**
 * Answers calls on config interface proxies. Default methods are run through
 * callDefaultMethod, whose lookup is the pre-Java-9 way: on Java 17 a lookup moved into another
 * package's interface loses private access, so unreflectSpecial fails there (the agent's Java 17
 * patch replaces this method's body).
 */
public class ConfigInvocationHandler implements InvocationHandler {
	@Override
	public Object invoke(final Object proxy, final Method method, final Object[] args) throws Throwable {
		if (method.isDefault()) {
			return callDefaultMethod(proxy, method, args);
		}
		// Non-default methods give null here, where RuneLite reads the stored value through
		// ConfigManager; for a primitive return type the proxy call then throws
		// NullPointerException.
		return null;
	}

	static Object callDefaultMethod(final Object proxy, final Method method, final Object[] args) throws Throwable {
		final Class<?> declaringClass = method.getDeclaringClass();
		final MethodHandles.Lookup lookup = MethodHandles.lookup().in(declaringClass);
		return lookup.unreflectSpecial(method, declaringClass)
				.bindTo(proxy)
				.invokeWithArguments(args == null ? new Object[0] : args);
	}
}
