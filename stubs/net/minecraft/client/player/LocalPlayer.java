// Stand-in for Minecraft's LocalPlayer.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;

// The client's own player: its movement intent comes from the keyboard input.
public class LocalPlayer extends net.minecraft.world.entity.player.Player {
    public final ClientPacketListener connection;
    public Input input;

    public LocalPlayer(ClientLevel level, GameProfile profile, ClientPacketListener connection) {
        super(level, BlockPos.ZERO, 0.0F, profile);
        this.connection = connection;
        this.input = new Input();
    }

    // Action bar messages go to the HUD's overlay line; others to the log (there is no chat window).
    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        if (actionBar) {
            Minecraft.getInstance().gui.setOverlayMessage(message, false);
        } else {
            System.out.println("[CHAT] " + message.getString());
        }
    }

    // The local player's own sounds play here at once.
    @Override
    public void playSound(SoundEvent sound, float volume, float pitch) {
        level().playLocalSound(getX(), getY(), getZ(), sound, getSoundSource(), volume, pitch, false);
    }

    // A spectator as the client's game mode says (the server's, mirrored).
    @Override
    public boolean isSpectator() {
        Minecraft mc = Minecraft.getInstance();
        return mc != null && mc.gameMode != null && mc.gameMode.getPlayerMode() == net.minecraft.world.level.GameType.SPECTATOR;
    }

    @Override
    public boolean isLocalPlayer() {
        return true;
    }
}
