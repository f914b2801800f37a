package com.vallanor.entity;

/**
 * Something that carries markings.
 */
public interface Markable {
    Markings markings();

    void setMarkings(Markings markings);

    /** Whether this accepts markings. */
    default boolean takesMarkings() {
        return true;
    }
}
