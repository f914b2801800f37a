// Stand-in for Minecraft's EntityDataSerializers.
package net.minecraft.network.syncher;

import net.minecraft.nbt.CompoundTag;
import org.joml.Vector3f;

public class EntityDataSerializers {
    /**
     * These serializers only copy values, while Minecraft's also write and read them through a
     * stream codec.
     */
    public static final EntityDataSerializer<Byte> BYTE = EntityDataSerializer.simple();
    public static final EntityDataSerializer<Integer> INT = EntityDataSerializer.simple();
    public static final EntityDataSerializer<Long> LONG = EntityDataSerializer.simple();
    public static final EntityDataSerializer<Float> FLOAT = EntityDataSerializer.simple();
    public static final EntityDataSerializer<String> STRING = EntityDataSerializer.simple();
    public static final EntityDataSerializer<Boolean> BOOLEAN = EntityDataSerializer.simple();
    public static final EntityDataSerializer<CompoundTag> COMPOUND_TAG = EntityDataSerializer.copying(CompoundTag::copy);
    public static final EntityDataSerializer<Vector3f> VECTOR3 = EntityDataSerializer.copying(Vector3f::new);
}
