/*
 * Same shape as v_2: get() reads the value of a, hands b and c unread to u_2.a.j through the
 * static c, and returns the result through a9.e_2.d, so each get() reads a once.
 */
package m5;

public final class w_2 implements a9.c<x6.b_2> {
    private final b9.a_2<v6.p_2> a;

    private final b9.a_2<v6.u_2> b;

    private final b9.a_2<v6.n_2> c;

    public w_2(b9.a_2<v6.p_2> settingsProvider, b9.a_2<v6.u_2> sourceProvider, b9.a_2<v6.n_2> cacheProvider) {
        this.a = settingsProvider;
        this.b = sourceProvider;
        this.c = cacheProvider;
    }

    public static w_2 a(b9.a_2<v6.p_2> settingsProvider, b9.a_2<v6.u_2> sourceProvider, b9.a_2<v6.n_2> cacheProvider) {
        return new w_2(settingsProvider, sourceProvider, cacheProvider);
    }

    public static x6.b_2 c(v6.p_2 settings, b9.a_2<v6.u_2> source, b9.a_2<v6.n_2> cache) {
        return a9.e_2.d(u_2.a.j(settings, source, cache));
    }

    @Override
    public x6.b_2 get() {
        return c(a.get(), b, c);
    }
}
