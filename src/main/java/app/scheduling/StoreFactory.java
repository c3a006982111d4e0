/*
 * Builds a Store by handing a context, an event store, a Value config and a clock to
 * StoreModule.createStore. get asks each of the four providers for a value on every call, and the
 * static provideStore does the construction. The result then passes through checkNotNull, with a
 * message stating that the provider method is not nullable.
 */
package app.scheduling;

import android.content.Context;

import app.provider.Provider;

import app.inject.Factory;
import app.inject.Preconditions;

import app.store.Store;
import app.store.Value;

import app.persistence.EventStore;

import app.clock.Clock;

public final class StoreFactory implements Factory<Store> {
    private final Provider<Context> contextProvider;
    private final Provider<EventStore> eventStoreProvider;
    private final Provider<Value> configProvider;
    private final Provider<Clock> clockProvider;

    public StoreFactory(Provider<Context> contextProvider, Provider<EventStore> eventStoreProvider,
                        Provider<Value> configProvider, Provider<Clock> clockProvider) {
        this.contextProvider = contextProvider;
        this.eventStoreProvider = eventStoreProvider;
        this.configProvider = configProvider;
        this.clockProvider = clockProvider;
    }

    @Override
    public Store get() {
        // Every call reaches createStore again, so any reuse of one Store comes from StoreModule,
        // not from this factory.
        return provideStore(contextProvider.get(), eventStoreProvider.get(), configProvider.get(), clockProvider.get());
    }

    public static StoreFactory create(Provider<Context> contextProvider, Provider<EventStore> eventStoreProvider,
                                      Provider<Value> configProvider, Provider<Clock> clockProvider) {
        return new StoreFactory(contextProvider, eventStoreProvider, configProvider, clockProvider);
    }

    public static Store provideStore(Context context, EventStore eventStore, Value config, Clock clock) {
        return Preconditions.checkNotNull(
            StoreModule.createStore(context, eventStore, config, clock), "Cannot return null from a non-@Nullable @Provides method");
    }
}
