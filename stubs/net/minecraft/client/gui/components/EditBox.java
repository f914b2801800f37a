// Stand-in for Minecraft's EditBox.
package net.minecraft.client.gui.components;

import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.narration.NarrationElementOutput;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.util.FormattedCharSequence;

// A one-line text field: typed characters go in at the cursor, up to maxLength, if the filter takes
// the new value; the responder hears every change.
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursorPos;
    private boolean editable = true;
    private Predicate<String> filter = s -> true;
    @Nullable private Consumer<String> responder;
    private BiFunction<String, Integer, FormattedCharSequence> formatter =
            (text, start) -> FormattedCharSequence.forward(text, Style.EMPTY);

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public void setResponder(Consumer<String> responder) { this.responder = responder; }
    public void setFormatter(BiFunction<String, Integer, FormattedCharSequence> formatter) { this.formatter = formatter; }
    public void setFilter(Predicate<String> filter) { this.filter = filter; }
    public void setEditable(boolean editable) { this.editable = editable; }
    public String getValue() { return value; }
    public int getCursorPosition() { return cursorPos; }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            changed();
        }
        cursorPos = Math.min(cursorPos, value.length());
    }

    public void setValue(String text) {
        if (!filter.test(text)) return;
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        cursorPos = value.length();
        changed();
    }

    public void setCursorPosition(int pos) {
        cursorPos = Math.max(0, Math.min(value.length(), pos));
    }

    public void insertText(String text) {
        StringBuilder clean = new StringBuilder();
        for (char c : text.toCharArray()) if (allowed(c)) clean.append(c);
        int room = maxLength - value.length();
        String add = clean.length() > room ? clean.substring(0, Math.max(0, room)) : clean.toString();
        String next = value.substring(0, cursorPos) + add + value.substring(cursorPos);
        if (!filter.test(next)) return;
        value = next;
        cursorPos += add.length();
        changed();
    }

    // Deletes count characters after the cursor (before it when negative).
    public void deleteChars(int count) {
        if (value.isEmpty()) return;
        int from = Math.max(0, Math.min(cursorPos, cursorPos + count));
        int to = Math.min(value.length(), Math.max(cursorPos, cursorPos + count));
        String next = value.substring(0, from) + value.substring(to);
        if (from == to || !filter.test(next)) return;
        value = next;
        cursorPos = from;
        changed();
    }

    private static boolean allowed(char c) {
        return c != 167 && c >= ' ' && c != 127;
    }

    private void changed() {
        if (responder != null) responder.accept(value);
    }

    private boolean canConsumeInput() {
        return visible && isFocused() && editable;
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        if (!canConsumeInput() || !allowed(c)) return false;
        insertText(Character.toString(c));
        return true;
    }

    /**
     * Modifiers are ignored here: Ctrl+A, C, V and X return false, and Shift or Ctrl with an arrow
     * key moves one character, while the real box selects, copies, pastes, cuts and jumps by word.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        switch (keyCode) {
            case GLFW.GLFW_KEY_BACKSPACE -> deleteChars(-1);
            case GLFW.GLFW_KEY_DELETE -> deleteChars(1);
            case GLFW.GLFW_KEY_LEFT -> setCursorPosition(cursorPos - 1);
            case GLFW.GLFW_KEY_RIGHT -> setCursorPosition(cursorPos + 1);
            case GLFW.GLFW_KEY_HOME -> setCursorPosition(0);
            case GLFW.GLFW_KEY_END -> setCursorPosition(value.length());
            default -> {
                return false;
            }
        }
        return true;
    }

    // A click focuses the box and puts the cursor at the character clicked.
    @Override
    public void onClick(double mouseX, double mouseY) {
        setFocused(true);
        setCursorPosition((int) ((mouseX - getX() - 4) / Font.CHAR_WIDTH + 0.5));
    }

    /**
     * Only the text is drawn, formatted from its first character, with no border, cursor,
     * highlight or scrolling, unlike the real box.
     */
    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (!value.isEmpty()) graphics.drawString(font, formatter.apply(value, 0), getX() + 4, getY() + (height - 8) / 2, -1);
    }

    @Override
    protected void updateWidgetNarration(NarrationElementOutput output) {}
}
