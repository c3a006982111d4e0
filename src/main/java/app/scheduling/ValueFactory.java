/*
 * Builds a Value from a Clock through ValueModule.createValue, asking the provider on every get
 * call. The result passes through checkNotNull with a message stating that the provider method is
 * not nullable.
 */
package app.scheduling;

import app.provider.Provider;

import app.inject.Factory;
import app.inject.Preconditions;

import app.store.Value;

import app.clock.Clock;

public final class ValueFactory implements Factory<Value> {
    private final Provider<Clock> sourceProvider;

    public ValueFactory(Provider<Clock> sourceProvider) {
        this.sourceProvider = sourceProvider;
    }

    @Override
    public Value get() {
        return provideValue(sourceProvider.get());
    }

    public static Value provideValue(Clock source) {
        return Preconditions.checkNotNull(
            ValueModule.createValue(source), "Cannot return null from a non-@Nullable @Provides method");
    }

    public static ValueFactory create(Provider<Clock> sourceProvider) {
        return new ValueFactory(sourceProvider);
    }
}
