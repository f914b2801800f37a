// Host-internal: the plain Player GameTestHelper.makeMockPlayer makes (not added to the level; the local player).
package net.minecraft.gametest.framework;

import com.mojang.authlib.GameProfile;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;

final class MockPlayer extends Player {
    private final GameType gameType;

    MockPlayer(Level level, BlockPos pos, GameType gameType) {
        super(level, pos, 0.0F, new GameProfile(UUID.randomUUID(), "test-mock-player"));
        this.gameType = gameType;
    }

    @Override
    public boolean isSpectator() {
        return gameType == GameType.SPECTATOR;
    }

    @Override
    public boolean isCreative() {
        return gameType == GameType.CREATIVE;
    }

    @Override
    public boolean isLocalPlayer() {
        return true;
    }
}
