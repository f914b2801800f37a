package com.vallanor.entity;

/** Something a drone net can catch. */
public interface Nettable {

    boolean netted();

    void setNetted(boolean netted);

    /** Whether the net is in the middle of coming off. */
    boolean netComingOff();

    /** Whether the net should be drawn on it. */
    default boolean netShown() {
        return netted() || netComingOff();
    }

    /** Whether a net can catch it at all. */
    default boolean takesNet() {
        return true;
    }
}
