// Stand-in game server: plays the companion mixin, calling the plugin's hooks by reflection.
package standin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * The mixin has no compile dependency on the plugin: it finds hook objects in the system
 * properties and calls their public methods by name. A missing hook means "allowed".
 */
final class MixinHooks {

    static final String MIXIN_PROPERTY = "region_manager_mixin";
    static final String COMMANDS = "region_manager_mixin.hook.commands";
    static final String FLUIDS = "region_manager_mixin.hook.fluids";
    static final String BUILDER_TOOLS = "region_manager_mixin.hook.buildertools";
    static final String KEEP_INVENTORY = "region_manager_mixin.hook.keep.inventory";

    private MixinHooks() {
    }

    /** The hook object published under the key, or null. */
    static Object find(String key) {
        return System.getProperties().get(key);
    }

    /**
     * Calls a boolean hook method. Returns {@code whenAbsent} if no hook is published, and also
     * when the call fails (the failure goes to standard error).
     */
    static boolean ask(String key, boolean whenAbsent, String methodName, Class<?>[] types, Object... args) {
        Object hook = find(key);
        if (hook == null) {
            return whenAbsent;
        }
        Object result = call(hook, methodName, types, args);
        return result instanceof Boolean value ? value : whenAbsent;
    }

    /** Calls a method of the hook published under the key; null if absent or failed. */
    static Object call(String key, String methodName) {
        Object hook = find(key);
        return hook == null ? null : call(hook, methodName, new Class<?>[0]);
    }

    private static Object call(Object hook, String methodName, Class<?>[] types, Object... args) {
        try {
            Method method = hook.getClass().getMethod(methodName, types);
            return method.invoke(hook, args);
        } catch (InvocationTargetException e) {
            System.err.println("[SEVERE] [mixin] " + methodName + " threw");
            e.getCause().printStackTrace();
        } catch (ReflectiveOperationException | RuntimeException e) {
            System.err.println("[SEVERE] [mixin] cannot call " + methodName + " on " + hook.getClass().getName());
            e.printStackTrace();
        }
        return null;
    }
}
