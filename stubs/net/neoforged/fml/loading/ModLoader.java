// Stand-in for FML's mod loading: finds the @Mod classes, builds their buses, constructs them and fires the start events.
package net.neoforged.fml.loading;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLDedicatedServerSetupEvent;
import net.neoforged.fml.event.lifecycle.ParallelDispatchEvent;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.neoforged.neoforge.registries.RegisterEvent;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ModLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger("ModLoader");
    private static final List<IEventBus> MOD_BUSES = new ArrayList<>();
    private static Dist dist;

    private ModLoader() {
    }

    private static final class Container extends ModContainer {
        private final IEventBus bus;

        Container(String modId, IEventBus bus) {
            super(modId);
            this.bus = bus;
        }

        @Override
        public IEventBus getEventBus() {
            return bus;
        }
    }

    public static Dist dist() {
        return dist;
    }

    public static boolean isLoaded() {
        return dist != null;
    }

    // Loads every mod once for this side; a second call for the same side does nothing.
    public static synchronized void load(Dist side) {
        if (dist != null) {
            if (dist != side) throw new IllegalStateException("Mods already loaded for " + dist + ", not " + side);
            return;
        }
        dist = side;
        FMLEnvironment.dist = side;
        long start = System.nanoTime();
        Map<String, List<Class<?>>> byId = new LinkedHashMap<>();
        // Mods are found only by scanning the class path for @Mod. FML finds them through their
        // mod metadata files and orders them by their dependencies.
        for (Class<?> c : ClassPathScanner.findAnnotated(Mod.class, ""))
            byId.computeIfAbsent(c.getAnnotation(Mod.class).value(), k -> new ArrayList<>()).add(c);
        if (byId.isEmpty()) LOGGER.warn("No @Mod class found on the class path");
        for (Map.Entry<String, List<Class<?>>> e : byId.entrySet()) {
            IEventBus bus = BusBuilder.builder().markerType(IModBusEvent.class).build();
            Container container = new Container(e.getKey(), bus);
            ModList.get().add(container);
            MOD_BUSES.add(bus);
            // Classes for both sides first, then the side-only ones.
            e.getValue().sort(Comparator.comparing((Class<?> c) -> c.getAnnotation(Mod.class).dist().length < 2).thenComparing(Class::getName));
            for (Class<?> c : e.getValue()) {
                if (!Arrays.asList(c.getAnnotation(Mod.class).dist()).contains(side)) continue;
                LOGGER.info("Constructing mod {} ({})", e.getKey(), c.getName());
                construct(c, bus, container, side);
            }
        }

        for (Registry<?> registry : BuiltInRegistries.REGISTRY) {
            int before = registry.size();
            postModBusEvent(new RegisterEvent(registry.key(), registry));
            if (registry.size() > before)
                LOGGER.info("Registered {} {} from mods ({} in all)", registry.size() - before, registry.key().location(), registry.size());
        }
        postModBusEvent(new RegisterPayloadHandlersEvent());
        LOGGER.info("Registered {} payloads ({} to the server, {} to the client)",
                NetworkRegistry.count(NetworkRegistry.TO_SERVER) + NetworkRegistry.count(NetworkRegistry.TO_CLIENT),
                NetworkRegistry.count(NetworkRegistry.TO_SERVER), NetworkRegistry.count(NetworkRegistry.TO_CLIENT));
        postModBusEvent(new RegisterTicketControllersEvent());
        LOGGER.info("Registered {} chunk ticket controllers", RegisterTicketControllersEvent.controllers().size());
        // Each event goes to the mod buses one after another on the calling thread, whereas FML
        // dispatches its setup events to mods in parallel.
        postModBusEvent(new FMLCommonSetupEvent()).runEnqueuedWork();
        ParallelDispatchEvent sided = side == Dist.CLIENT ? new FMLClientSetupEvent() : new FMLDedicatedServerSetupEvent();
        postModBusEvent(sided).runEnqueuedWork();
        LOGGER.info("Loaded {} mod(s) for {} in {} ms", byId.size(), side, (System.nanoTime() - start) / 1_000_000);
    }

    // Posts an event on every mod bus (the client start fires its own registration events through this).
    public static <T extends Event & IModBusEvent> T postModBusEvent(T event) {
        for (IEventBus bus : MOD_BUSES) bus.post(event);
        return event;
    }

    public static List<IEventBus> modBuses() {
        return Collections.unmodifiableList(MOD_BUSES);
    }

    private static void construct(Class<?> c, IEventBus bus, ModContainer container, Dist side) {
        Constructor<?>[] ctors = c.getConstructors();
        if (ctors.length != 1) throw new IllegalStateException("Mod class " + c.getName() + " must have exactly one public constructor");
        Class<?>[] types = ctors[0].getParameterTypes();
        Object[] args = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            if (types[i] == IEventBus.class) args[i] = bus;
            else if (types[i] == ModContainer.class) args[i] = container;
            else if (types[i] == Dist.class) args[i] = side;
            else throw new IllegalStateException("Mod constructor of " + c.getName() + " takes an unknown " + types[i].getName());
        }
        try {
            ctors[0].newInstance(args);
        } catch (InvocationTargetException e) {
            throw new RuntimeException("Failed to construct mod " + c.getName(), e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Failed to construct mod " + c.getName(), e);
        }
    }
}
