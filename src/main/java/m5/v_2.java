/*
 * get() reads the v6.p_2 value from a but passes b and c as holders, unread, to u_2.a.g via the
 * static c, returning that result through a9.e_2.d. Whether and when b and c are read depends on
 * u_2.a.g.
 */
package m5;

import java.util.concurrent.ExecutorService;

public final class v_2 implements a9.c<v6.g_2> {
    private final b9.a_2<v6.p_2> a;

    private final b9.a_2<x6.b_2> b;

    private final b9.a_2<ExecutorService> c;

    public v_2(b9.a_2<v6.p_2> poolProvider, b9.a_2<x6.b_2> readerProvider, b9.a_2<ExecutorService> executorProvider) {
        this.a = poolProvider;
        this.b = readerProvider;
        this.c = executorProvider;
    }

    public static v_2 a(b9.a_2<v6.p_2> poolProvider, b9.a_2<x6.b_2> readerProvider, b9.a_2<ExecutorService> executorProvider) {
        return new v_2(poolProvider, readerProvider, executorProvider);
    }

    public static v6.g_2 c(v6.p_2 pool, b9.a_2<x6.b_2> readerProvider, b9.a_2<ExecutorService> executorProvider) {
        return a9.e_2.d(u_2.a.g(pool, readerProvider, executorProvider));
    }

    @Override
    public v6.g_2 get() {
        return c(a.get(), b, c);
    }
}
