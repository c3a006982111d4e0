/*
 * Builds a new EventScheduler from five providers each time get is called. The static create wraps
 * the constructor, and newInstance builds a scheduler straight from ready values; get uses
 * newInstance after asking every provider in turn. Whether the dependencies are shared between
 * schedulers depends on the providers, not on this factory.
 */
package app.scheduling;

import app.provider.Provider;

import java.util.concurrent.Executor;

import app.inject.Factory;

import app.backend.BackendRegistry;

import app.persistence.EventStore;

import app.store.Store;

import app.guard.Guard;

public final class EventSchedulerFactory implements Factory<EventScheduler> {
    private final Provider<Executor> executorProvider;
    private final Provider<BackendRegistry> backendsProvider;
    private final Provider<Store> storeProvider;
    /**
     * Despite its name, this supplies the EventStore passed as the scheduler's fourth constructor
     * argument.
     */
    private final Provider<EventStore> clockProvider;
    private final Provider<Guard> guardProvider;

    public EventSchedulerFactory(
        Provider<Executor> executorProvider,
        Provider<BackendRegistry> backendsProvider,
        Provider<Store> storeProvider,
        Provider<EventStore> clockProvider,
        Provider<Guard> guardProvider
    ) {
        this.executorProvider = executorProvider;
        this.backendsProvider = backendsProvider;
        this.storeProvider = storeProvider;
        this.clockProvider = clockProvider;
        this.guardProvider = guardProvider;
    }

    public static EventSchedulerFactory create(
        Provider<Executor> executorProvider,
        Provider<BackendRegistry> backendsProvider,
        Provider<Store> storeProvider,
        Provider<EventStore> clockProvider,
        Provider<Guard> guardProvider) {
        return new EventSchedulerFactory(
            executorProvider, backendsProvider, storeProvider, clockProvider, guardProvider);
    }

    /**
     * Argument order matches the EventScheduler constructor exactly; the two store types must not
     * be swapped.
     */
    public static EventScheduler newInstance(
        Executor executor,
        BackendRegistry backends,
        Store store,
        EventStore eventStore,
        Guard guard
    ) {
        return new EventScheduler(executor, backends, store, eventStore, guard);
    }

    /**
     * Each call asks every provider again and builds a fresh scheduler; nothing is cached here.
     */
    @Override
    public EventScheduler get() {
        return newInstance(
            executorProvider.get(),
            backendsProvider.get(),
            storeProvider.get(),
            clockProvider.get(),
            guardProvider.get());
    }
}
