// Stand-in for NeoForge's ParallelDispatchEvent: work enqueued here runs on the main thread after the event.
package net.neoforged.fml.event.lifecycle;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public abstract class ParallelDispatchEvent extends net.neoforged.bus.api.Event implements net.neoforged.fml.event.IModBusEvent {
    private final List<Runnable> work = new ArrayList<>();

    public CompletableFuture<Void> enqueueWork(Runnable task) {
        CompletableFuture<Void> done = new CompletableFuture<>();
        work.add(() -> {
            // If the task throws, this future never completes; NeoForge completes it
            // exceptionally.
            task.run();
            done.complete(null);
        });
        return done;
    }

    // Host-internal: the loader runs the enqueued work once the event has been dispatched.
    public void runEnqueuedWork() {
        for (Runnable r : work) r.run();
        work.clear();
    }
}
