// Stand-in for NeoForge's ModList: the mods the loader found.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

public class ModList {
    private static final ModList INSTANCE = new ModList();
    private final List<ModContainer> mods = new ArrayList<>();

    /**
     * Never null in this stub; NeoForge returns null until the loader has built the list.
     */
    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return getModContainerById(modId).isPresent();
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return mods.stream().filter(m -> m.getModId().equals(modId)).findFirst();
    }

    public List<ModContainer> getMods() {
        return Collections.unmodifiableList(mods);
    }

    // Host-internal: called by the loader.
    public void add(ModContainer container) {
        mods.add(container);
    }
}
