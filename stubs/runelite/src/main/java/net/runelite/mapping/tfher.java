// Stand-in for the RoatPkz client's mapping annotation (the real client can't be had here): it marks
// the client's getters with their RuneLite name, which the agent reads from LKLeepc().
package net.runelite.mapping;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.FIELD })
public @interface tfher {
	String LKLeepc();
}
