package solritec.battlescape;

import java.lang.reflect.Method;

import net.runelite.rs.api.RSClient;

/**
 * Queues a native scene walking click through the client's viewport walking
 * method, looked up by name on the runtime class.
 */
final class SceneWalker
{
	private static final ClassValue<Method> walkMethod = new ClassValue<Method>()
	{
		@Override
		protected Method computeValue(Class<?> runtimeType)
		{
			for (final String name : new String[] { "setViewportWalking", "method3006" })
			{
				try
				{
					final Method method = runtimeType.getMethod(name);
					if (method.getReturnType() == void.class)
					{
						return method;
					}
				}
				catch (final NoSuchMethodException ignored)
				{
				}
			}
			throw new IllegalStateException("The native scene walking binding is unavailable.");
		}
	};

	static void walkTo(final RSClient client, final Object player, final int localX, final int localY)
	{
		if (localX < 0 || localY < 0 || localX > 103 || localY > 103)
		{
			throw new IllegalArgumentException("Walking target is outside the loaded scene.");
		}
		final Method method = walkMethod.get(player.getClass());
		try
		{
			client.setCheckClick(false);
			client.setSelectedSceneTileX(localX);
			client.setSelectedSceneTileY(localY);
			method.invoke(player);
		}
		catch (final ReflectiveOperationException exception)
		{
			throw new IllegalStateException("Could not queue the native walking request.", exception);
		}
	}

	private SceneWalker()
	{
	}
}
