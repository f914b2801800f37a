// Stand-in for NeoForge's FMLDedicatedServerSetupEvent.
package net.neoforged.fml.event.lifecycle;

public class FMLDedicatedServerSetupEvent extends ParallelDispatchEvent {
}
