// Stand-in for NeoForge's ModList.
package net.neoforged.fml;

public class ModList {
}
