package com.vallanor.entity;

import java.util.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Something a player sets up with a building item: it stands where it was placed
 * and belongs to whoever placed it.
 */
public interface Building {

    void setOwner(UUID owner);

    /** Whether it fits where it stands now. */
    boolean hasRoom();

    /** Why it can't be set up here, as a message key suffix, or null when it can. */
    @Nullable
    default String refusal() {
        return hasRoom() ? null : "no_room";
    }
}
