// Stand-in for Minecraft's KeybindResolver.
package net.minecraft.network.chat;

import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.locale.Language;

public final class KeybindResolver {
    private static Function<String, Supplier<Component>> resolver = null;

    private KeybindResolver() {}

    /** Set by the client's key mappings: the bound key's name for a key mapping name. */
    public static void setKeyResolver(Function<String, Supplier<Component>> r) { resolver = r; }

    public static String resolve(String name) {
        Supplier<Component> s = resolver == null ? null : resolver.apply(name);
        return s != null ? s.get().getString() : Language.getInstance().getOrDefault(name);
    }
}
