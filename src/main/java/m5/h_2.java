/*
 * Builds a Context on each get() by reading a ContextThemeWrapper, an Integer and a Boolean from
 * a, b and c and passing them through the static c to d_2.d, whose result goes through a9.e_2.d.
 */
package m5;

import android.content.Context;
import android.view.ContextThemeWrapper;

public final class h_2 implements a9.c<Context> {
    private final b9.a_2<ContextThemeWrapper> a;

    private final b9.a_2<Integer> b;

    private final b9.a_2<Boolean> c;

    public h_2(b9.a_2<ContextThemeWrapper> wrapperProvider, b9.a_2<Integer> themeResIdProvider, b9.a_2<Boolean> nightModeProvider) {
        this.a = wrapperProvider;
        this.b = themeResIdProvider;
        this.c = nightModeProvider;
    }

    public static h_2 a(b9.a_2<ContextThemeWrapper> wrapperProvider, b9.a_2<Integer> themeResIdProvider, b9.a_2<Boolean> nightModeProvider) {
        return new h_2(wrapperProvider, themeResIdProvider, nightModeProvider);
    }

    public static Context c(ContextThemeWrapper wrapper, int themeResId, boolean nightMode) {
        return a9.e_2.d(d_2.d(wrapper, themeResId, nightMode));
    }

    @Override
    public Context get() {
        // The intValue and booleanValue unboxing throws NullPointerException if b or c yields
        // null.
        return c(a.get(), b.get().intValue(), c.get().booleanValue());
    }
}
