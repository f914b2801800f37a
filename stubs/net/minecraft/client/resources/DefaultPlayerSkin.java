// Stand-in for Minecraft's DefaultPlayerSkin.
package net.minecraft.client.resources;

import java.util.UUID;

import net.minecraft.resources.ResourceLocation;

// The built-in skin a player without one gets, picked by the player's UUID.
public class DefaultPlayerSkin {
    private static final PlayerSkin WIDE = new PlayerSkin(
            ResourceLocation.withDefaultNamespace("textures/entity/player/wide/steve.png"), PlayerSkin.Model.WIDE);
    private static final PlayerSkin SLIM = new PlayerSkin(
            ResourceLocation.withDefaultNamespace("textures/entity/player/slim/alex.png"), PlayerSkin.Model.SLIM);

    public static PlayerSkin getDefaultSkin() {
        return WIDE;
    }

    public static PlayerSkin get(UUID id) {
        return (id.hashCode() & 1) == 0 ? WIDE : SLIM;
    }
}
