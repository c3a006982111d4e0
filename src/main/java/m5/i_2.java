/*
 * On each get(), reads a Boolean and two g7 objects from a, b and c and passes them through the
 * static c to d_2.e, returning the result via a9.e_2.d; a null Boolean fails at booleanValue
 * unboxing.
 */
package m5;

public final class i_2 implements a9.c<g7.h_2> {
    private final b9.a_2<Boolean> a;

    private final b9.a_2<g7.i_2> b;

    private final b9.a_2<g7.f_2> c;

    public i_2(b9.a_2<Boolean> enabledProvider, b9.a_2<g7.i_2> configProvider, b9.a_2<g7.f_2> optionsProvider) {
        this.a = enabledProvider;
        this.b = configProvider;
        this.c = optionsProvider;
    }

    public static i_2 a(b9.a_2<Boolean> enabledProvider, b9.a_2<g7.i_2> configProvider, b9.a_2<g7.f_2> optionsProvider) {
        return new i_2(enabledProvider, configProvider, optionsProvider);
    }

    public static g7.h_2 c(boolean enabled, g7.i_2 config, g7.f_2 options) {
        return a9.e_2.d(d_2.e(enabled, config, options));
    }

    @Override
    public g7.h_2 get() {
        return c(a.get().booleanValue(), b.get(), c.get());
    }
}
