/*
 * Declares the mod's sound events as static holders that feed one deferred register for the
 * sound-event registry under the "vallanor" namespace. Each field calls the private register
 * helper, which queues a supplier, so the SoundEvent itself is built only when the register is
 * processed during game registration. The holder resolves to the event after that. Because the
 * fields are static initializers, loading the class queues every entry, and REGISTRY must already
 * be set when they run.
 */
package com.vallanor.registry;

import com.vallanor.VallaNor;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Holds no behaviour of its own. A sound is obtained by calling get() on one of the fields once
 * registration has completed.
 */
public final class ModSounds {

    /**
     * Must stay declared above every holder field. Java runs static initializers top to bottom, so
     * if this moved below them, register would read a null REGISTRY and class initialization would
     * fail with a NullPointerException.
     */
    public static final DeferredRegister<SoundEvent> REGISTRY =
            DeferredRegister.create(Registries.SOUND_EVENT, "vallanor");

    /**
     * Not instantiable; every member is static.
     */
    private ModSounds() {}

    /**
     * Uses name both as the registry path and, through VallaNor.id, as the event's id. The lambda
     * defers construction, so nothing is created at class load. Under vanilla's variable-range
     * rule, the range is 16 blocks up to volume 1 and 16 × volume above that; volume 4, for
     * example, gives 64 blocks. A name already used in this register makes the call fail during
     * class initialization.
     */
    private static DeferredHolder<SoundEvent, SoundEvent> register(String name) {
        // Variable-range event: the audible distance scales with the playback volume.
        return REGISTRY.register(name, () -> SoundEvent.createVariableRangeEvent(VallaNor.id(name)));
    }

    /**
     * All names share one register, so they must be unique across the whole class. A *_far entry
     * is registered as a separate event with its own id.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> GERAN_ENGINE = register("geran_engine");
    public static final DeferredHolder<SoundEvent, SoundEvent> GERAN_ENGINE_FAR = register("geran_engine_far");
    public static final DeferredHolder<SoundEvent, SoundEvent> BANDEROL_ENGINE = register("banderol_engine");
    public static final DeferredHolder<SoundEvent, SoundEvent> BANDEROL_ENGINE_FAR = register("banderol_engine_far");
    public static final DeferredHolder<SoundEvent, SoundEvent> BANDEROL_ENGINE_WHISTLE = register("banderol_engine_whistle");
    public static final DeferredHolder<SoundEvent, SoundEvent> CRUISE_ENGINE = register("cruise_engine");
    public static final DeferredHolder<SoundEvent, SoundEvent> CRUISE_ENGINE_FAR = register("cruise_engine_far");
    public static final DeferredHolder<SoundEvent, SoundEvent> CRUISE_ENGINE_WHISTLE = register("cruise_engine_whistle");
    public static final DeferredHolder<SoundEvent, SoundEvent> CRUISE_FLYBY = register("cruise_flyby");
    public static final DeferredHolder<SoundEvent, SoundEvent> JET_ENGINE = register("jet_engine");
    public static final DeferredHolder<SoundEvent, SoundEvent> JET_ENGINE_FAR = register("jet_engine_far");
    public static final DeferredHolder<SoundEvent, SoundEvent> JET_FLYBY = register("jet_flyby");

    /**
     * Declaration order does not affect lookup, since each holder is bound by its name.
     * STRELA_LAUNCH_FAR sitting after DRONE_LAUNCH_FAR changes nothing.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> STINGER_LAUNCH = register("stinger_launch");
    public static final DeferredHolder<SoundEvent, SoundEvent> STINGER_LAUNCH_FAR = register("stinger_launch_far");
    public static final DeferredHolder<SoundEvent, SoundEvent> STRELA_LAUNCH = register("strela_launch");
    public static final DeferredHolder<SoundEvent, SoundEvent> DRONE_LAUNCH = register("drone_launch");
    public static final DeferredHolder<SoundEvent, SoundEvent> DRONE_LAUNCH_FAR = register("drone_launch_far");
    public static final DeferredHolder<SoundEvent, SoundEvent> STRELA_LAUNCH_FAR = register("strela_launch_far");
    public static final DeferredHolder<SoundEvent, SoundEvent> STRELA_MOTOR = register("strela_motor");
    public static final DeferredHolder<SoundEvent, SoundEvent> STRELA_MOTOR_FAR = register("strela_motor_far");

    /**
     * Not every sound has a *_far partner; DERIVATSIYA_ENGINE, for example, is registered alone.
     * Callers cannot assume a far version exists.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> CANNON_SHOT = register("cannon_shot");
    public static final DeferredHolder<SoundEvent, SoundEvent> CANNON_SHOT_FAR = register("cannon_shot_far");
    public static final DeferredHolder<SoundEvent, SoundEvent> CANNON_TAIL = register("cannon_tail");
    public static final DeferredHolder<SoundEvent, SoundEvent> CANNON_TAIL_FAR = register("cannon_tail_far");
    public static final DeferredHolder<SoundEvent, SoundEvent> SKYNEX_SHOT = register("skynex_shot");
    public static final DeferredHolder<SoundEvent, SoundEvent> SKYNEX_SHOT_FAR = register("skynex_shot_far");
    public static final DeferredHolder<SoundEvent, SoundEvent> DERIVATSIYA_SHOT = register("derivatsiya_shot");
    public static final DeferredHolder<SoundEvent, SoundEvent> DERIVATSIYA_SHOT_FAR = register("derivatsiya_shot_far");
    public static final DeferredHolder<SoundEvent, SoundEvent> DERIVATSIYA_ENGINE = register("derivatsiya_engine");
    public static final DeferredHolder<SoundEvent, SoundEvent> AIRBURST = register("airburst");
    public static final DeferredHolder<SoundEvent, SoundEvent> AIRBURST_FAR = register("airburst_far");
    public static final DeferredHolder<SoundEvent, SoundEvent> HORNET_ENGINE = register("hornet_engine");
    public static final DeferredHolder<SoundEvent, SoundEvent> HORNET_ENGINE_FAR = register("hornet_engine_far");
    public static final DeferredHolder<SoundEvent, SoundEvent> GERAN4_ENGINE = register("geran4_engine");
    public static final DeferredHolder<SoundEvent, SoundEvent> GERAN4_ENGINE_FAR = register("geran4_engine_far");
    public static final DeferredHolder<SoundEvent, SoundEvent> GERAN4_ENGINE_WHISTLE = register("geran4_engine_whistle");

    public static final DeferredHolder<SoundEvent, SoundEvent> EXPLOSION = register("explosion");
    public static final DeferredHolder<SoundEvent, SoundEvent> EXPLOSION_FAR = register("explosion_far");
    /**
     * SILENT is an ordinary variable-range event like the rest; nothing here handles it specially.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> SILENT = register("silent");

    public static final DeferredHolder<SoundEvent, SoundEvent> SHELL_WHISTLE = register("shell_whistle");
    public static final DeferredHolder<SoundEvent, SoundEvent> SHELL_EXPLOSION = register("shell_explosion");

    public static final DeferredHolder<SoundEvent, SoundEvent> CONCUSSION_RINGING = register("concussion_ringing");

    public static final DeferredHolder<SoundEvent, SoundEvent> HIMARS_LAUNCH = register("himars_launch");
    public static final DeferredHolder<SoundEvent, SoundEvent> HIMARS_LAUNCH_FAR = register("himars_launch_far");
    public static final DeferredHolder<SoundEvent, SoundEvent> HOWITZER_SHOT = register("howitzer_shot");
    public static final DeferredHolder<SoundEvent, SoundEvent> HOWITZER_SHOT_FAR = register("howitzer_shot_far");

    /**
     * Adding a sound takes one more register call with a new unique name; every entry gets the
     * same variable-range factory.
     */
    public static final DeferredHolder<SoundEvent, SoundEvent> TOR_LAUNCH = register("tor_launch");
    public static final DeferredHolder<SoundEvent, SoundEvent> TOR_LAUNCH_FAR = register("tor_launch_far");
    public static final DeferredHolder<SoundEvent, SoundEvent> ROLAND_LAUNCH = register("roland_launch");
    public static final DeferredHolder<SoundEvent, SoundEvent> ROLAND_LAUNCH_FAR = register("roland_launch_far");
}
