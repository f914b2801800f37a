/*
 * Checks the reach slider on a camouflaged container's store screen, opened by using the
 * container. A click one pixel in from the slider's left edge, followed by a release and a tick,
 * should leave the container's range at MIN_RANGE. A drag from ten pixels in to 200 pixels past
 * the right edge should stop the range at MAX_RANGE rather than go beyond it.
 */
package com.vallanor.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.vallanor.entity.ContainerEntity;
import com.vallanor.registry.ModEntities;

import net.minecraft.client.gui.components.AbstractWidget;
import org.junit.jupiter.api.Test;

class StoreScreenTest extends ClientGame {
    /** The container's store opened by using it: the server's menu, the client's store screen. */
    private static ContainerEntity open() {
        ContainerEntity store = spawn(ModEntities.CONTAINER_CAMO, 4, 0);
        use(store);
        assertInstanceOf(StoreScreen.class, mc.screen);
        return store;
    }

    @Test
    void theReachSliderSetsTheServersReach() {
        ContainerEntity store = open();
        AbstractWidget reach = widget("screen.vallanor.store.reach");
        mc.screen.mouseClicked(reach.getX() + 1, reach.getY() + 5, 0);
        mc.screen.mouseReleased(reach.getX() + 1, reach.getY() + 5, 0);
        game.ticks(1);
        assertEquals(ContainerEntity.MIN_RANGE, store.range());
    }

    @Test
    void reachDraggedPastTheEndStopsAtTheMost() {
        ContainerEntity store = open();
        AbstractWidget reach = widget("screen.vallanor.store.reach");
        int y = reach.getY() + 5;
        mc.screen.mouseClicked(reach.getX() + 10, y, 0);
        // The drag delta, width + 190, equals the pointer's travel from x + 10 to right + 200,
        // because right is x + width.
        mc.screen.mouseDragged(reach.getRight() + 200, y, 0, reach.getWidth() + 190, 0);
        mc.screen.mouseReleased(reach.getRight() + 200, y, 0);
        game.ticks(1);
        assertEquals(ContainerEntity.MAX_RANGE, store.range());
    }
}
