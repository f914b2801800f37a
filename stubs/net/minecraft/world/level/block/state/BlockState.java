// Stand-in for Minecraft's BlockState.
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

public class BlockState {
    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        this.owner = owner;
        this.values = values;
        Block.registerStateId(this);
    }

    public Block getBlock() {
        return owner;
    }

    public boolean is(Block block) {
        return owner == block;
    }

    public boolean is(TagKey<Block> tag) {
        return owner.isIn(tag);
    }

    public boolean isAir() {
        return owner.properties().isAir;
    }

    public Map<Property<?>, Comparable<?>> getValues() {
        return values;
    }

    public boolean hasProperty(Property<?> property) {
        return values.containsKey(property);
    }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> v = values.get(property);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + this);
        return property.getValueClass().cast(v);
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        Comparable<?> v = values.get(property);
        if (v == null) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + this);
        if (v.equals(value)) return this;
        if (!property.getPossibleValues().contains(value)) {
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + this);
        }
        Map<Property<?>, Comparable<?>> m = new LinkedHashMap<>(values);
        m.put(property, value);
        return owner.getStateDefinition().lookup(m);
    }

    /**
     * In this stub every state gives the empty fluid state, whatever its block. In Minecraft the
     * block decides: a water or lava state gives its own fluid state, and a waterlogged block
     * gives water.
     */
    public FluidState getFluidState() {
        return FluidState.EMPTY;
    }

    public SoundType getSoundType() {
        return owner.properties().soundType;
    }

    public MapColor getMapColor(BlockGetter level, BlockPos pos) {
        return owner.properties().mapColor;
    }

    public float getDestroySpeed(BlockGetter level, BlockPos pos) {
        return owner.properties().destroyTime;
    }

    public float getExplosionResistance(BlockGetter level, BlockPos pos, Explosion explosion) {
        return owner.getExplosionResistance();
    }

    /**
     * Always false in this stub. In Minecraft a state has a block entity when its block is an
     * entity block, as a chest is.
     */
    public boolean hasBlockEntity() {
        return false;
    }

    public boolean canBeReplaced() {
        return owner.properties().replaceable;
    }

    /**
     * This stub ignores the context and uses only the replaceable flag. In Minecraft the block
     * decides with the context, so a slab can be replaced by a second slab of its own kind placed
     * into it.
     */
    public boolean canBeReplaced(BlockPlaceContext context) {
        return canBeReplaced();
    }

    /**
     * Always false in this stub, so FallingBlock.isFree never sees a liquid. In Minecraft, water
     * and lava states give true.
     */
    public boolean liquid() {
        return false;
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos) {
        return getShape(level, pos, CollisionContext.empty());
    }

    public VoxelShape getShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return owner.getShape(this, level, pos, context);
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) {
        return getCollisionShape(level, pos, CollisionContext.empty());
    }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos, CollisionContext context) {
        return owner.getCollisionShape(this, level, pos, context);
    }

    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) {
        VoxelShape shape = getCollisionShape(level, pos);
        if (shape.isEmpty()) return false;
        AABB b = shape.bounds();
        return shape.toAabbs().size() == 1 && b.minX <= 0 && b.minY <= 0 && b.minZ <= 0
                && b.maxX >= 1 && b.maxY >= 1 && b.maxZ >= 1;
    }

    public boolean isSolid() {
        return !isAir() && owner.properties().hasCollision;
    }

    public boolean blocksMotion() {
        return isSolid();
    }

    public boolean canOcclude() {
        return owner.properties().canOcclude;
    }

    public boolean isSolidRender(BlockGetter level, BlockPos pos) {
        return canOcclude() && isCollisionShapeFullBlock(level, pos);
    }

    public boolean isSuffocating(BlockGetter level, BlockPos pos) {
        return owner.properties().isSuffocating.test(this, level, pos);
    }

    public boolean isViewBlocking(BlockGetter level, BlockPos pos) {
        return owner.properties().isViewBlocking.test(this, level, pos);
    }

    public boolean canSurvive(LevelReader level, BlockPos pos) {
        return owner.canSurvive(this, level, pos);
    }

    public BlockState updateShape(Direction direction, BlockState neighbour, LevelAccessor level, BlockPos pos, BlockPos neighbourPos) {
        return owner.updateShape(this, direction, neighbour, level, pos, neighbourPos);
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder("Block{" + owner + "}");
        if (!values.isEmpty()) {
            s.append('[');
            boolean first = true;
            for (var e : values.entrySet()) {
                if (!first) s.append(',');
                first = false;
                s.append(e.getKey().getName()).append('=').append(name(e.getKey(), e.getValue()));
            }
            s.append(']');
        }
        return s.toString();
    }

    @SuppressWarnings("unchecked")
    private static <T extends Comparable<T>> String name(Property<T> p, Comparable<?> v) {
        return p.getName((T) v);
    }
}
