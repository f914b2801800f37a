package com.vallanor.network;

import com.vallanor.VallaNor;
import com.vallanor.entity.CommandPostEntity;
import com.vallanor.entity.FireRules;
import com.vallanor.entity.Strela10Entity;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Client → server: an order from the command post's console — site modes, designation, auto
 * fire, fire rules, deployment, storage reach and drone altitude. Ignored for removed or
 * wrecked posts and for players not at the console.
 */
public record CommandPostPayload(int post, byte action, int a, int b) implements CustomPacketPayload {

    public static final byte SITE_MODE = 4;
    public static final byte ALL_MODE = 5;
    public static final byte DESIGNATE = 6;
    public static final byte AUTO = 8;
    public static final byte RULES = 9;
    public static final byte DEPLOY = 10;
    /** Per-site storage reach; a and b go to the post's setStoreReach. */
    public static final byte STORE_REACH = 11;
    /** Drone altitude; a and b go to the post's setDroneAltitude. */
    public static final byte ALTITUDE = 12;
    /** Switch one row of the fire rules; a and b go to FireRules.withRow. */
    public static final byte RULES_ROW = 13;

    public static final Type<CommandPostPayload> TYPE =
            new Type<>(VallaNor.id("command_post"));

    public static final StreamCodec<ByteBuf, CommandPostPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, CommandPostPayload::post,
            ByteBufCodecs.BYTE, CommandPostPayload::action,
            ByteBufCodecs.INT, CommandPostPayload::a,
            ByteBufCodecs.INT, CommandPostPayload::b,
            CommandPostPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Packs the fire rules into one payload: the low 32 bits ride in a, the high 32 bits in b.
     */
    public static CommandPostPayload rules(int post, FireRules rules) {
        long packed = rules.pack();
        return new CommandPostPayload(post, RULES, (int) packed, (int) (packed >>> 32));
    }

    private static Strela10Entity.Mode mode(int ordinal) {
        Strela10Entity.Mode[] modes = Strela10Entity.Mode.values();
        return modes[Math.floorMod(ordinal, modes.length)];
    }

    public static void handle(CommandPostPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            if (!(context.player() instanceof ServerPlayer player)) return;
            Entity e = player.level().getEntity(payload.post());
            if (!(e instanceof CommandPostEntity post) || e.isRemoved() || post.isWreck()) return;
            if (!post.atConsole(player)) return;   // only players at the console give orders
            switch (payload.action()) {
                case SITE_MODE -> post.setSiteMode(player, payload.a(), mode(payload.b()));
                case ALL_MODE -> post.setAllModes(player, mode(payload.b()));
                case DESIGNATE -> post.designate(player, payload.a(), payload.b());
                case AUTO -> post.setAuto(payload.a() != 0);
                case RULES -> post.setRules(FireRules.unpack(
                        Integer.toUnsignedLong(payload.a()) | (long) payload.b() << 32));
                case DEPLOY -> post.deploy(player, payload.a(), payload.b() != 0);
                case STORE_REACH -> post.setStoreReach(player, payload.a(), payload.b());
                case ALTITUDE -> post.setDroneAltitude(player, payload.a(), payload.b());
                case RULES_ROW -> post.setRules(post.rules().withRow(payload.a(), payload.b()));
            }
        });
    }
}
