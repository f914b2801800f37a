package com.vallanor.entity;

import com.vallanor.registry.ModItems;

import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;

/**
 * The Banderol: a small cruise missile the Orion carries two of. Let go, it drops clear with its
 * engine off and its nose coming down, opens its wings, then lights up and flies on to the target.
 */
public class BanderolEntity extends GuidedMunition {

    /** Flight parameters of the light air-launched cruise missile; off the ground it boosts up steeply. */
    private static final Spec SPEC = new Spec(
            6.0, 6.5, 0.08, 20, 1.5,
            50.0, 1.0, 6.0f, 10.0f, 6.0f, 0.4, 22);

    /** Hit parts along the body and the two wings. */
    private static final List<PartDef> PARTS = List.of(
            new PartDef("nose",        PartKind.BODY,       0.4f, 0.4f,  0,    0.4,  1.2),
            new PartDef("body_front",  PartKind.BODY,       0.45f, 0.45f, 0,   0.4,  0.4),
            new PartDef("body_rear",   PartKind.BODY,       0.45f, 0.45f, 0,   0.4, -0.4),
            new PartDef("tail",        PartKind.BODY,       0.45f, 0.45f, 0,   0.4, -1.2),
            new PartDef("wing_right",  PartKind.WING_RIGHT, 0.6f, 0.2f, +0.6,  0.55, -0.1),
            new PartDef("wing_left",   PartKind.WING_LEFT,  0.6f, 0.2f, -0.6,  0.55, -0.1));

    /** Folded and deployed wing poses. */
    private static final RawAnimation WINGS_FOLDED = RawAnimation.begin().thenPlayAndHold("animation.banderol.wings_folded");
    private static final RawAnimation WINGS_DEPLOYED = RawAnimation.begin().thenPlayAndHold("animation.banderol.wings_deploy");
    /** Tick after release at which the wings unfold (~0.5 s). */
    public static final int WINGS_OUT = 10;
    /** Tick after release at which the engine lights (~1.2 s). */
    public static final int ENGINE_START = 24;

    public BanderolEntity(EntityType<? extends BanderolEntity> type, Level level) { super(type, level); }

    @Override protected int dropTicks()    { return ENGINE_START; }
    @Override protected int wingsOutAt()   { return WINGS_OUT; }
    @Override protected double dropDrag()  { return 0.995d; }

    @Override public Spec spec()     { return SPEC; }
    @Override protected List<PartDef> partDefs() { return PARTS; }
    @Override protected Item item()  { return ModItems.BANDEROL.get(); }

    /** Holds the folded pose while the wings are folded, the deployed pose otherwise. */
    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "wings", 0, state ->
                state.setAndContinue(wingsFolded() ? WINGS_FOLDED : WINGS_DEPLOYED)));
    }
}
