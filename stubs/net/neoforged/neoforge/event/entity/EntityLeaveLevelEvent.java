// Stand-in for NeoForge's EntityLeaveLevelEvent.
package net.neoforged.neoforge.event.entity;

public class EntityLeaveLevelEvent extends EntityEvent {
}
