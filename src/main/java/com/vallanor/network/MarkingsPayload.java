package com.vallanor.network;

import com.vallanor.VallaNor;
import com.vallanor.entity.Markable;
import com.vallanor.entity.Markings;
import com.vallanor.item.MarkingKitItem;

import io.netty.buffer.ByteBuf;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * The paint job a player applied with a marking kit, relayed to the server,
 * which sets it on the vehicle.
 *
 * @param vehicle  the entity id the paint was put on
 * @param markings the full paint job
 */
public record MarkingsPayload(int vehicle, CompoundTag markings) implements CustomPacketPayload {

    public static final Type<MarkingsPayload> TYPE = new Type<>(VallaNor.id("markings"));
    public static final StreamCodec<ByteBuf, MarkingsPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, MarkingsPayload::vehicle,
            ByteBufCodecs.COMPOUND_TAG, MarkingsPayload::markings,
            MarkingsPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Every check runs inside the queued work, on the main thread, because it reads entity and
     * world state.
     */
    public static void handle(MarkingsPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            // The id is looked up only in the player's own level, so an entity in another
            // dimension is not found and the packet is dropped.
            Entity target = player.level().getEntity(payload.vehicle());
            if (!(target instanceof Markable vehicle)
                    || target.isRemoved() || !vehicle.takesMarkings()) return;
            // The kit must be equipped and the player within 16 blocks of the vehicle.
            if (!MarkingKitItem.equipped(player)) return;
            // Both sides are squared, so no square root is taken.
            if (player.distanceToSqr(target) > MarkingKitItem.REACH * MarkingKitItem.REACH) return;

            // The whole paint job is rebuilt from the tag and replaces the vehicle's current one.
            Markings markings = Markings.load(payload.markings());
            // An unchanged paint job is ignored.
            if (markings.equals(vehicle.markings())) return;
            // Set only after every check has passed, so a refused packet leaves the vehicle
            // unchanged.
            vehicle.setMarkings(markings);

            // Dye sound at the vehicle, audible to everyone nearby.
            player.level().playSound(null, target.getX(), target.getY() + 1.5, target.getZ(),
                    SoundEvents.DYE_USE, SoundSource.PLAYERS, 1.0F, 0.9F);
        });
    }
}
