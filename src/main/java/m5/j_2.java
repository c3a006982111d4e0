/*
 * On each get(), reads a Boolean from a and a g7.i_2.b_2 from b and returns d_2.f of them; unlike
 * most sibling factories the result skips a9.e_2.d and may be null, as annotated.
 */
package m5;

import androidx.annotation.Nullable;

public final class j_2 implements a9.c<g7.i_2> {
    private final b9.a_2<Boolean> a;

    private final b9.a_2<g7.i_2.b_2> b;

    public j_2(b9.a_2<Boolean> enabledProvider, b9.a_2<g7.i_2.b_2> builderProvider) {
        this.a = enabledProvider;
        this.b = builderProvider;
    }

    public static j_2 a(b9.a_2<Boolean> enabledProvider, b9.a_2<g7.i_2.b_2> builderProvider) {
        return new j_2(enabledProvider, builderProvider);
    }

    @Nullable
    public static g7.i_2 c(boolean enabled, g7.i_2.b_2 builder) {
        return d_2.f(enabled, builder);
    }

    @Nullable
    @Override
    public g7.i_2 get() {
        return c(a.get().booleanValue(), b.get());
    }
}
