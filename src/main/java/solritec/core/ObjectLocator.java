package solritec.core;

import java.awt.Point;
import java.awt.Rectangle;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

final class ObjectLocator {
    final Constructor<?> tileConstructor;
    final Method tileInteractionMethod;
    final Method defaultTileMethod;
    final Method getXMethod;
    final Method getYMethod;
    final Method getMinXMethod;
    final Method getMinYMethod;
    final Method getWidthMethod;
    final Method getHeightMethod;

    ObjectLocator(ClassLoader loader) throws Exception {
        Class<?> objectClass = Class.forName("net.runelite.api.ytacaups", false, loader);
        Class<?> pointClass = Class.forName("net.runelite.api.fwzqc", false, loader);
        Class<?> coordinateClass = Class.forName("net.runelite.api.coords.aywok", false, loader);
        Class<?> sceneClass = Class.forName("net.runelite.api.upg", false, loader);
        tileConstructor = coordinateClass.getConstructor(int.class, int.class);
        defaultTileMethod = ReflectUtil.method(sceneClass, "shZcuht", objectClass, coordinateClass, int.class);
        tileInteractionMethod = ReflectUtil.method(sceneClass, "LKLeepc", objectClass, coordinateClass, int.class, int.class);
        getXMethod = ReflectUtil.method(pointClass, "LKLeepc");
        getYMethod = ReflectUtil.method(pointClass, "shZcuht");
        getMinXMethod = ReflectUtil.method(objectClass, "aXpl");
        getMinYMethod = ReflectUtil.method(objectClass, "OTyLXI");
        getWidthMethod = ReflectUtil.method(objectClass, "quTxLNp");
        getHeightMethod = ReflectUtil.method(objectClass, "sZTP");
    }

    Point locatePoint(Object gameObject, int sceneX, int sceneY, int tileX, int tileY) throws Exception {
        Object tileRegion = tileConstructor.newInstance(sceneX, sceneY);
        Object screenPoint = tileInteractionMethod.invoke(null, gameObject, tileRegion, tileX, tileY);
        return screenPoint == null ? null : new Point(ReflectUtil.toInt(getXMethod.invoke(screenPoint)),
                ReflectUtil.toInt(getYMethod.invoke(screenPoint)));
    }

    Point locateDefaultPoint(Object gameObject, int sceneX, int sceneY) throws Exception {
        Object tileRegion = tileConstructor.newInstance(sceneX, sceneY);
        Object screenPoint = defaultTileMethod.invoke(null, gameObject, tileRegion, 3600);
        return screenPoint == null ? null : new Point(ReflectUtil.toInt(getXMethod.invoke(screenPoint)),
                ReflectUtil.toInt(getYMethod.invoke(screenPoint)));
    }

    Rectangle boundsOf(Object gameObject) throws Exception {
        return new Rectangle(ReflectUtil.toInt(getMinXMethod.invoke(gameObject)),
                ReflectUtil.toInt(getMinYMethod.invoke(gameObject)),
                ReflectUtil.toInt(getWidthMethod.invoke(gameObject)),
                ReflectUtil.toInt(getHeightMethod.invoke(gameObject)));
    }
}
