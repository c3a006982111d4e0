/*
 * Schedules an event on the supplied executor so the caller returns at once. The worker looks up
 * the backend named in the transport context and lets it prepare the event. Inside the guard it
 * persists the prepared event to the event store and then schedules the context in the store. The
 * outcome goes to the callback: null on success, an IllegalArgumentException for an unknown
 * backend, or whatever exception was thrown.
 */
package app.scheduling;

import java.util.concurrent.Executor;
import java.util.logging.Logger;

import app.transport.EventInternal;
import app.transport.TransportContext;
import app.transport.TransportRuntime;

import app.callback.TransportCallback;

import app.backend.BackendRegistry;
import app.backend.TransportBackend;

import app.store.Store;

import app.persistence.EventStore;

import app.guard.Guard;

public class EventScheduler implements PlayerListener {
    /**
     * Named after TransportRuntime, so these warnings appear under that logger.
     */
    private static final Logger LOGGER = Logger.getLogger(TransportRuntime.class.getName());

    private final Executor executor;
    private final BackendRegistry backends;
    private final Store store;
    private final EventStore eventStore;
    private final Guard guard;

    public EventScheduler(
        Executor executor,
        BackendRegistry backends,
        Store store,
        EventStore eventStore,
        Guard guard
    ) {
        this.executor = executor;
        this.backends = backends;
        this.store = store;
        this.eventStore = eventStore;
        this.guard = guard;
    }

    @Override
    public void schedule(
        TransportContext transportContext,
        EventInternal event,
        TransportCallback transportCallback
    ) {
        // The callback is invoked on the executor's thread, not the caller's.
        executor.execute(() -> {
            try {
                // Make sure the target backend is registered
                TransportBackend backend = backends.get(transportContext.getBackendName());
                // An unregistered backend stops the work before anything is persisted.
                if (backend == null) {
                    String message =
                        String.format(
                            "Transport backend '%s' is not registered",
                            transportContext.getBackendName());
                    LOGGER.warning(message);
                    transportCallback.onResult(new IllegalArgumentException(message));
                    return;
                }

                EventInternal eventToSchedule = backend.prepare(event);
                // Persisting comes before the store call, and both run as one guarded action.
                guard.runGuarded(() -> {
                    eventStore.persist(transportContext, eventToSchedule);
                    store.schedule(transportContext, 1);
                    return null;
                });
                transportCallback.onResult(null);
            } catch (Exception e) {
                LOGGER.warning("Error scheduling event " + e.getMessage());
                transportCallback.onResult(e);
            }
        });
    }
}
