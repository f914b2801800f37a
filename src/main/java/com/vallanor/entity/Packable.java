package com.vallanor.entity;

/**
 * Something deployed that can be packed back up into a portable form.
 */
public interface Packable {

    /** Packs this up. */
    void packUp();
}
