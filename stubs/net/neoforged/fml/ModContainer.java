// Stand-in for NeoForge's ModContainer.
package net.neoforged.fml;

import net.neoforged.bus.api.IEventBus;

public abstract class ModContainer {
    protected final String modId;

    protected ModContainer(String modId) {
        this.modId = modId;
    }

    public String getModId() {
        return modId;
    }

    public abstract IEventBus getEventBus();
}
