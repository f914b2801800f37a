// Stand-in for Minecraft's ClientLevel.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

// The client's copy of the level: entities are put in by id as the server reports them.
public class ClientLevel extends Level {
    // Host-internal: the level whose blocks this one shows (the integrated server's), or null for its own.
    @org.jetbrains.annotations.Nullable public Level blockSource;

    public ClientLevel() {
        super(true);
    }

    @Override
    public net.minecraft.world.level.block.state.BlockState getBlockState(BlockPos pos) {
        return blockSource != null ? blockSource.getBlockState(pos) : super.getBlockState(pos);
    }

    @Override
    public int getHeight(net.minecraft.world.level.levelgen.Heightmap.Types type, int x, int z) {
        return blockSource != null ? blockSource.getHeight(type, x, z) : super.getHeight(type, x, z);
    }

    // Puts the entity in under its id (replacing one with that id), unless EntityJoinLevelEvent is cancelled.
    public void addEntity(Entity entity) {
        removeEntity(entity.getId(), Entity.RemovalReason.DISCARDED);
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this)).isCanceled()) return;
        synchronized (entities) {
            entities.put(entity.getId(), entity);
            entitiesByUuid.put(entity.getUUID(), entity);
        }
        entity.onAddedToLevel();
    }

    public void removeEntity(int id, Entity.RemovalReason reason) {
        Entity entity = getEntity(id);
        if (entity != null) entity.remove(reason);
    }

    public Iterable<Entity> entitiesForRendering() {
        return allEntities();
    }

    // On the client a sound plays only when its player is the local one (who started it); the server
    // sends the others.
    @Override
    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source,
                          float volume, float pitch) {
        if (except != null && except == Minecraft.getInstance().player) {
            playLocalSound(x, y, z, sound, source, volume, pitch, false);
        }
    }

    @Override
    public void playSound(Player except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source,
                          float volume, float pitch) {
        playSound(except, x, y, z, sound.value(), source, volume, pitch);
    }

    @Override
    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    @Override
    public void playSound(Player except, Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, entity.getX(), entity.getY(), entity.getZ(), sound, source, volume, pitch);
    }

    // Plays through the sound manager; with distanceDelay a far sound arrives at the speed of sound.
    @Override
    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume,
                               float pitch, boolean distanceDelay) {
        Minecraft mc = Minecraft.getInstance();
        SimpleSoundInstance instance = new SimpleSoundInstance(sound.getLocation(), source, volume, pitch,
                RandomSource.create(random.nextLong()), false, 0, SoundInstance.Attenuation.LINEAR, x, y, z, false);
        double distance = mc.gameRenderer.getMainCamera().getPosition().distanceTo(new Vec3(x, y, z));
        if (distanceDelay && distance > 10.0) {
            mc.getSoundManager().playDelayed(instance, (int) (distance / 343.0 * 20.0));
        } else {
            mc.getSoundManager().play(instance);
        }
    }

    @Override
    public void playLocalSound(BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch,
                               boolean distanceDelay) {
        playLocalSound(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch, distanceDelay);
    }

    // Particles go to the client's particle engine (made by the type's registered provider).
    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        Minecraft.getInstance().particleEngine.createParticle(particle, x, y, z, dx, dy, dz);
    }

    @Override
    public void addParticle(ParticleOptions particle, boolean force, double x, double y, double z,
                            double dx, double dy, double dz) {
        addParticle(particle, x, y, z, dx, dy, dz);
    }

    @Override
    public void addAlwaysVisibleParticle(ParticleOptions particle, double x, double y, double z,
                                         double dx, double dy, double dz) {
        addParticle(particle, x, y, z, dx, dy, dz);
    }

    @Override
    public void addAlwaysVisibleParticle(ParticleOptions particle, boolean ignoreRange, double x, double y, double z,
                                         double dx, double dy, double dz) {
        addParticle(particle, x, y, z, dx, dy, dz);
    }

    // Sky brightness from the sun's height: 0.2 at night up to 1.0 by day.
    public float getSkyDarken(float partialTick) {
        double day = ((getDayTime() % 24000L) + partialTick) / 24000.0;
        double sunHeight = Math.cos((day - 0.25) * 2.0 * Math.PI);
        float light = (float) Math.max(0.0, Math.min(1.0, sunHeight * 2.0 + 0.5));
        return 0.2F + light * 0.8F;
    }

    // Sky colour: a plain blue scaled by the sky brightness (the mod's SkyGlowMixin targets it).
    public Vec3 getSkyColor(Vec3 pos, float partialTick) {
        float b = getSkyDarken(partialTick);
        return new Vec3(0.47 * b, 0.65 * b, b);
    }

    // Cloud colour: white scaled by the sky brightness (the mod's SkyGlowMixin targets it).
    public Vec3 getCloudColor(float partialTick) {
        float b = getSkyDarken(partialTick);
        return new Vec3(b, b, b);
    }
}
