// Stand-in for Minecraft's ClientboundAddEntityPacket.
package net.minecraft.network.protocol.game;

import java.util.UUID;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.phys.Vec3;

public class ClientboundAddEntityPacket implements Packet<Object> {
    private final int id;
    private final UUID uuid;
    private final EntityType<?> type;
    private final double x, y, z;
    private final double xa, ya, za;
    private final float xRot, yRot, yHeadRot;
    private final int data;

    public ClientboundAddEntityPacket(Entity entity) { this(entity, 0); }

    public ClientboundAddEntityPacket(Entity entity, int data) {
        this.id = entity.getId();
        this.uuid = entity.getUUID();
        this.type = entity.getType();
        this.x = entity.getX();
        this.y = entity.getY();
        this.z = entity.getZ();
        Vec3 v = entity.getDeltaMovement();
        // Velocity and angles are kept exactly here, whereas Minecraft clamps each velocity
        // component to ±3.9 and packs the three angles into bytes of 360/256 degrees, so its
        // getters give rounded values.
        this.xa = v.x;
        this.ya = v.y;
        this.za = v.z;
        this.xRot = entity.getXRot();
        this.yRot = entity.getYRot();
        this.yHeadRot = entity.getYHeadRot();
        this.data = data;
    }

    public int getId() { return id; }
    public UUID getUUID() { return uuid; }
    public EntityType<?> getType() { return type; }
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public double getXa() { return xa; }
    public double getYa() { return ya; }
    public double getZa() { return za; }
    public float getXRot() { return xRot; }
    public float getYRot() { return yRot; }
    public float getYHeadRot() { return yHeadRot; }
    public int getData() { return data; }
}
