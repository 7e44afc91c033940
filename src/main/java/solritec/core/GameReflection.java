package solritec.core;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

final class GameReflection {
    enum ClientField {
        LEVELS("current skill levels", "int[]", "kN", "kP"),
        XP("skill XP", "int[]", "ka", "kc"),
        GROUND("ground item tiles", "rs.h[][][]", "jH", "jJ"),
        ROUTE_DIRECTION("route directions", "int[][]", "kC", "kE"),
        ROUTE_DISTANCE("route distances", "int[][]", "jF", "jH"),
        ROUTE_X("route X buffer", "int[]", "oK", "oM"),
        ROUTE_Y("route Y buffer", "int[]", "oL", "oN"),
        MOVEMENT_COUNTER("movement packet counter", "int", true, "oO", "oQ");

        final String description;
        final String typeName;
        final String[] obfuscatedNames;
        final boolean staticOnly;

        ClientField(String description, String typeName, String... obfuscatedNames) {
            this(description, typeName, false, obfuscatedNames);
        }

        ClientField(String description, String typeName, boolean staticOnly, String... obfuscatedNames) {
            this.description = description;
            this.typeName = typeName;
            this.obfuscatedNames = obfuscatedNames;
            this.staticOnly = staticOnly;
        }
    }

    private static final ClassValue<Map<ClientField, Field>> FIELD_CACHE =
            new ClassValue<Map<ClientField, Field>>() {
                @Override
                protected Map<ClientField, Field> computeValue(Class<?> ignored) {
                    return new ConcurrentHashMap<ClientField, Field>();
                }
            };
    private static final Map<ClassLoader, Class<?>> SCENE_CLASS_CACHE =
            new ConcurrentHashMap<ClassLoader, Class<?>>();

    private GameReflection() {
    }

    static Field resolveField(Class<?> clientClass, ClientField clientField) throws Exception {
        Field cached = FIELD_CACHE.get(clientClass).get(clientField);
        if (cached != null) {
            return cached;
        }

        Field match = null;
        String[] fieldNames = clientField.obfuscatedNames;

        if (ClientMapper.isModernClient(clientClass)) {
            switch (clientField) {
                case LEVELS:
                    fieldNames = new String[]{"kR"};
                    break;
                case XP:
                    fieldNames = new String[]{"ke"};
                    break;
                case GROUND:
                    fieldNames = new String[]{"jL"};
                    break;
                case ROUTE_DIRECTION:
                    fieldNames = new String[]{"kG"};
                    break;
                case ROUTE_DISTANCE:
                    fieldNames = new String[]{"jJ"};
                    break;
                case ROUTE_X:
                    fieldNames = new String[]{"oO"};
                    break;
                case ROUTE_Y:
                    fieldNames = new String[]{"oP"};
                    break;
                case MOVEMENT_COUNTER:
                    fieldNames = new String[]{"oS"};
                    break;
                default:
                    throw new IllegalArgumentException(clientField.name());
            }
        }

        if (ClientMapper.clientVersion(clientClass) >= 158) {
            for (int index = 0; index < fieldNames.length; ++index) {
                int step = clientField == ClientField.XP ? 3
                        : clientField == ClientField.GROUND
                        || clientField == ClientField.ROUTE_DISTANCE
                        ? 3 : 2;
                fieldNames[index] = ClientMapper.advanceName(fieldNames[index], step);
            }
        }

        for (String fieldName : fieldNames) {
            try {
                Field field = clientClass.getDeclaredField(fieldName);
                if (!Modifier.isStatic(field.getModifiers()) != clientField.staticOnly
                        && field.getType().getTypeName().equals(clientField.typeName)) {
                    if (match != null) {
                        throw new ThievingAgent.RunStopException("SpawnPK has ambiguous "
                                + clientField.description + " bindings; actions stopped.");
                    }
                    field.setAccessible(true);
                    match = field;
                }
            } catch (NoSuchFieldException ignored) {
            }
        }

        if (match == null) {
            throw new ThievingAgent.RunStopException("SpawnPK's " + clientField.description
                    + " mapping is not recognized by this build; actions stopped.");
        }
        FIELD_CACHE.get(clientClass).put(clientField, match);
        return match;
    }

    static Object readField(Object client, ClientField clientField) throws Exception {
        return resolveField(client.getClass(), clientField).get(client);
    }

    static int[] readLevels(Object client) throws Exception {
        return (int[]) readField(client, ClientField.LEVELS);
    }

    static int[] readXp(Object client) throws Exception {
        return (int[]) readField(client, ClientField.XP);
    }

    static Class<?> sceneObjectClass(ClassLoader loader) throws Exception {
        Class<?> cached = SCENE_CLASS_CACHE.get(loader);
        if (cached != null) {
            return cached;
        }
        for (String candidate : new String[]{"rs.d.r", "rs.d.t"}) {
            try {
                Class<?> type = Class.forName(candidate, false, loader);
                Method factory = type.getMethod(ClientMapper.clientVersion(
                        Class.forName("rs.Client", false, loader)) >= 158 ? "d" : "c", int.class);
                if (factory.getReturnType() == type
                        && Modifier.isStatic(factory.getModifiers())
                        && ClientMapper.getMappedField(type, "R").getType() == String.class
                        && ClientMapper.getMappedField(type, "ay").getType() == String[].class
                        && type.getMethod("d").getReturnType() == type) {
                    SCENE_CLASS_CACHE.put(loader, type);
                    return type;
                }
            } catch (ClassNotFoundException | NoSuchFieldException | NoSuchMethodException ignored) {
            }
        }
        throw new ThievingAgent.RunStopException("SpawnPK's scene-object definitions are not recognized by this build; actions stopped.");
    }

    static Method sceneObjectMethod(ClassLoader loader) throws Exception {
        return sceneObjectClass(loader).getMethod(ClientMapper.clientVersion(
                Class.forName("rs.Client", false, loader)) >= 158 ? "d" : "c", int.class);
    }

    static Class<?> objectVariantClass(ClassLoader loader) throws Exception {
        for (String candidate : new String[]{"rs.d.y", "rs.d.A"}) {
            try {
                Class<?> type = Class.forName(candidate, false, loader);
                Field values = type.getField("a");
                if (!Modifier.isStatic(values.getModifiers())
                        || !values.getType().isArray()
                        || values.getType().getComponentType() != type) {
                    continue;
                }
                for (String fieldName : new String[]{"b", "c", "d"}) {
                    if (type.getField(fieldName).getType() != Integer.TYPE) {
                        throw new NoSuchFieldException(fieldName);
                    }
                }
                return type;
            } catch (ClassNotFoundException | NoSuchFieldException ignored) {
            }
        }
        throw new ThievingAgent.RunStopException("SpawnPK's object-variant mapping is not recognized by this build; actions stopped.");
    }

    static Class<?> notesPluginClass(ClassLoader loader) throws Exception {
        String superclass = loadPluginClass(loader, "a").getName();
        for (String candidate : new String[]{"rs.s.m.f", "rs.s.n.f",
                                             "rs.plugins.n.f", "rs.plugins.o.f"}) {
            try {
                Class<?> notes = Class.forName(candidate, false, loader);
                if (notes.getSuperclass() == null
                        || !notes.getSuperclass().getName().equals(superclass)
                        || !JPanel.class.isAssignableFrom(notes.getDeclaredField("d").getType())
                        || notes.getDeclaredField("e").getType() != sidebarNavigationClass(loader)) {
                    continue;
                }
                return notes;
            } catch (ClassNotFoundException | NoSuchFieldException ignored) {
            }
        }
        throw new ThievingAgent.RunStopException("SpawnPK's Notes plugin is not recognized; use the floating RSPSMate window.");
    }

    static Class<?> loadPluginClass(ClassLoader loader, String simpleName) throws Exception {
        Class<?> client = Class.forName("rs.Client", false, loader);
        String prefix = ClientMapper.isModernClient(client) ? "rs.plugins." : "rs.s.";
        return Class.forName(prefix + simpleName, false, loader);
    }

    static Class<?> sidebarNavigationClass(ClassLoader loader) throws Exception {
        for (String candidate : new String[]{"rs.ui.l", "rs.ui.m"}) {
            try {
                Class<?> navigation = Class.forName(candidate, false, loader);
                if (!Modifier.isStatic(navigation.getMethod("a").getModifiers())
                        || navigation.getMethod("g").getReturnType() != Runnable.class
                        || navigation.getMethod("i").getReturnType() != int.class) {
                    continue;
                }
                return navigation;
            } catch (ClassNotFoundException | NoSuchMethodException ignored) {
            }
        }
        throw new ThievingAgent.RunStopException("SpawnPK's sidebar navigation is not recognized; use the floating RSPSMate window.");
    }

    static Class<?> sidebarPanelClass(ClassLoader loader) throws Exception {
        for (String candidate : new String[]{"rs.ui.m", "rs.ui.n"}) {
            try {
                Class<?> sidebar = Class.forName(candidate, false, loader);
                if (JPanel.class.isAssignableFrom(sidebar)
                        && sidebar.getDeclaredField("c").getType() == JScrollPane.class
                        && sidebar.getMethod("l").getReturnType() == JPanel.class) {
                    return sidebar;
                }
            } catch (ClassNotFoundException | NoSuchFieldException ignored) {
            } catch (NoSuchMethodException ignored) {
            }
        }
        throw new ThievingAgent.RunStopException("SpawnPK's sidebar panel is not recognized; use the floating RSPSMate window.");
    }
}
