package com.vallanor.entity;

import com.vallanor.registry.ModItems;

import java.util.List;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.Level;

import software.bernie.geckolib.animation.AnimatableManager;
import software.bernie.geckolib.animation.AnimationController;
import software.bernie.geckolib.animation.RawAnimation;

public class StormShadowEntity extends GuidedMunition {

    /** Flight parameters of the air-launched cruise missile. */
    private static final GuidedMunition.Spec SPEC = new GuidedMunition.Spec(13.6, 16.0, 0.08, 24, 0.6, 18,
            2.6, 14, 12, 6, 0.6, 2);
    /** Hit parts along the body and the two wings. */
    private static final List<GuidedMunition.PartDef> PARTS = List.of(
            new GuidedMunition.PartDef("nose",         GuidedMunition.PartKind.BODY,        0.68f, 0.6f,     0, 0.6,      2.4),
            new GuidedMunition.PartDef("body_front",   GuidedMunition.PartKind.BODY,        0.75f, 0.68f,    0, 0.6,      1.2),
            new GuidedMunition.PartDef("body_middle",  GuidedMunition.PartKind.BODY,        0.75f, 0.68f,    0, 0.58125,  0),
            new GuidedMunition.PartDef("body_rear",    GuidedMunition.PartKind.BODY,        0.75f, 0.68f,    0, 0.58125,  -1.2),
            new GuidedMunition.PartDef("tail",         GuidedMunition.PartKind.BODY,        0.75f, 0.68f,    0, 0.6,      -2.4),
            new GuidedMunition.PartDef("wing_right",   GuidedMunition.PartKind.WING_RIGHT,  0.9f,  0.3f, +0.9,  0.89375, -0.42),
            new GuidedMunition.PartDef("wing_left",    GuidedMunition.PartKind.WING_LEFT,    0.9f,  0.3f, -0.9,  0.89375, -0.42));
    /** Folded and deployed wing poses. */
    private static final RawAnimation WINGS_FOLDED = RawAnimation.begin().thenPlayAndHold("animation.storm_shadow.wings_folded");
    private static final RawAnimation WINGS_DEPLOYED = RawAnimation.begin().thenPlayAndHold("animation.storm_shadow.wings_deploy");
    /** Tick after release at which the wings unfold (~0.8 s). */
    public static final int WINGS_OUT = 16;
    /** Tick after release at which the engine lights off (~2.2 s). */
    public static final int ENGINE_START = 44;
    /** Penetration depth on impact. */
    public static final int BORE = 3;

    public StormShadowEntity(EntityType<? extends StormShadowEntity> type, Level level) { super(type, level); }

    protected int penetration()  { return BORE; }
    protected int dropTicks()    { return ENGINE_START; }
    protected int wingsOutAt()   { return WINGS_OUT; }
    protected double dropDrag()  { return 0.997d; }

    @Override public Spec spec()     { return SPEC; }
    @Override protected List<GuidedMunition.PartDef> partDefs()          { return PARTS; }
    @Override protected Item item()  { return ModItems.STORM_SHADOW.get(); }
    /** Storm Shadow is jet-powered. */
    @Override public boolean jetEngine() { return true; }

    /** Holds the folded pose while the wings are folded, the deployed pose otherwise. */
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>(this, "wings", 0, state ->
                state.setAndContinue(wingsFolded() ? WINGS_FOLDED : WINGS_DEPLOYED)));
    }
}
