// Stand-in for Minecraft's TranslatableContents.
package net.minecraft.network.chat.contents;

import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentContents;

/** A translation key with its arguments; resolved through Language (%s, %n$s and %% are filled in). */
public record TranslatableContents(String key, Object[] args) implements ComponentContents {
    public String getKey() { return key; }

    public Object[] getArgs() { return args; }

    @Override
    public String resolve() {
        String format = Language.getInstance().getOrDefault(key);
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < format.length(); i++) {
            char c = format.charAt(i);
            if (c != '%' || i + 1 >= format.length()) {
                out.append(c);
                continue;
            }
            char n = format.charAt(i + 1);
            if (n == '%') {
                out.append('%');
                i++;
            } else if (n == 's') {
                out.append(arg(next++));
                i++;
            } else {
                int j = i + 1;
                while (j < format.length() && Character.isDigit(format.charAt(j))) j++;
                if (j > i + 1 && j + 1 < format.length() && format.charAt(j) == '$' && format.charAt(j + 1) == 's') {
                    out.append(arg(Integer.parseInt(format.substring(i + 1, j)) - 1));
                    i = j + 1;
                } else {
                    out.append(c);
                }
            }
        }
        return out.toString();
    }

    private String arg(int i) {
        // An argument index outside the array gives an empty string here and resolving goes on,
        // whereas Minecraft treats it as a format error and shows the untranslated format text.
        if (i < 0 || i >= args.length) return "";
        Object a = args[i];
        return a instanceof Component c ? c.getString() : String.valueOf(a);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TranslatableContents t && t.key.equals(key) && java.util.Arrays.equals(t.args, args);
    }

    @Override
    public int hashCode() { return 31 * key.hashCode() + java.util.Arrays.hashCode(args); }

    @Override
    public String toString() { return "translation{key='" + key + "', args=" + java.util.Arrays.toString(args) + "}"; }
}
