/*
 * get() reads a Context from a and a g5.b_2 from b and returns x_2.a of them through the static c;
 * unlike most sibling factories the result skips a9.e_2.d.
 */
package m5;

import android.content.Context;

public final class y_2 implements a9.c<g5.d_2> {
    private final b9.a_2<Context> a;

    private final b9.a_2<g5.b_2> b;

    public y_2(b9.a_2<Context> contextProvider, b9.a_2<g5.b_2> settingsProvider) {
        this.a = contextProvider;
        this.b = settingsProvider;
    }

    public static y_2 a(b9.a_2<Context> contextProvider, b9.a_2<g5.b_2> settingsProvider) {
        return new y_2(contextProvider, settingsProvider);
    }

    public static g5.d_2 c(Context context, g5.b_2 settings) {
        return x_2.a(context, settings);
    }

    @Override
    public g5.d_2 get() {
        return c(a.get(), b.get());
    }
}
