// Stand-in for Minecraft's ComponentContents.
package net.minecraft.network.chat;

/** What a component says before its siblings: literal text, a translation or a key binding. */
public interface ComponentContents {
    ComponentContents EMPTY = () -> "";

    /** The text, translated through the current Language. */
    String resolve();
}
