// Stand-in for Mojang's InputConstants.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.chat.Component;

public class InputConstants {
    public static final int KEY_N = 78;
    public static final int KEY_V = 86;
    public static final int KEY_LSHIFT = 340;
    public static final int KEY_RSHIFT = 344;
    public static final int KEY_LCONTROL = 341;
    public static final int KEY_RCONTROL = 345;
    public static final int KEY_LALT = 342;
    public static final int KEY_RALT = 346;
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);

    // Keys held down (the stand-in's keyboard: set by the client's input driver).
    private static final Set<Integer> HELD = new HashSet<>();

    /**
     * The window argument is ignored and the answer comes only from keys passed to setKeyDown,
     * whereas Minecraft asks GLFW about that window.
     */
    public static boolean isKeyDown(long window, int key) {
        return HELD.contains(key);
    }

    public static void setKeyDown(int key, boolean down) {
        if (down) HELD.add(key); else HELD.remove(key);
    }

    public static Key getKey(int keysym, int scancode) {
        return keysym == -1 ? Type.SCANCODE.getOrCreate(scancode) : Type.KEYSYM.getOrCreate(keysym);
    }

    public static Key getKey(String name) {
        for (Type t : Type.values()) {
            for (Key k : t.keys.values()) if (k.name.equals(name)) return k;
        }
        return UNKNOWN;
    }

    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;

        Key(String name, Type type, int value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

        public String getName() { return name; }
        public Type getType() { return type; }
        public int getValue() { return value; }
        public Component getDisplayName() { return Component.translatable(name); }
        @Override public String toString() { return name; }
    }

    public enum Type {
        KEYSYM, SCANCODE, MOUSE;

        private final Map<Integer, Key> keys = new HashMap<>();

        public Key getOrCreate(int code) {
            return keys.computeIfAbsent(code, c -> new Key(name(this, c), this, c));
        }

        private static String name(Type type, int code) {
            if (type == MOUSE) {
                return switch (code) {
                    case 0 -> "key.mouse.left";
                    case 1 -> "key.mouse.right";
                    case 2 -> "key.mouse.middle";
                    default -> "key.mouse." + (code + 1);
                };
            }
            if (type == SCANCODE) return "key.keyboard.unknown";
            if (code >= 65 && code <= 90) return "key.keyboard." + (char) ('a' + code - 65);
            if (code >= 48 && code <= 57) return "key.keyboard." + (char) ('0' + code - 48);
            if (code >= 290 && code <= 314) return "key.keyboard.f" + (code - 289);
            if (code >= 320 && code <= 329) return "key.keyboard.keypad." + (code - 320);
            return switch (code) {
                case 32 -> "key.keyboard.space";
                case 39 -> "key.keyboard.apostrophe";
                case 44 -> "key.keyboard.comma";
                case 45 -> "key.keyboard.minus";
                case 46 -> "key.keyboard.period";
                case 47 -> "key.keyboard.slash";
                case 59 -> "key.keyboard.semicolon";
                case 61 -> "key.keyboard.equal";
                case 91 -> "key.keyboard.left.bracket";
                case 92 -> "key.keyboard.backslash";
                case 93 -> "key.keyboard.right.bracket";
                case 96 -> "key.keyboard.grave.accent";
                case 256 -> "key.keyboard.escape";
                case 257 -> "key.keyboard.enter";
                case 258 -> "key.keyboard.tab";
                case 259 -> "key.keyboard.backspace";
                case 260 -> "key.keyboard.insert";
                case 261 -> "key.keyboard.delete";
                case 262 -> "key.keyboard.right";
                case 263 -> "key.keyboard.left";
                case 264 -> "key.keyboard.down";
                case 265 -> "key.keyboard.up";
                case 340 -> "key.keyboard.left.shift";
                case 341 -> "key.keyboard.left.control";
                case 342 -> "key.keyboard.left.alt";
                case 344 -> "key.keyboard.right.shift";
                case 345 -> "key.keyboard.right.control";
                case 346 -> "key.keyboard.right.alt";
                // Keysyms missing from this switch, such as page up or caps lock, all get
                // key.keyboard.unknown in this stub, while Minecraft gives them their own names.
                default -> "key.keyboard.unknown";
            };
        }
    }
}
