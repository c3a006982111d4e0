/*
 * get() reads a v6.b_2 from a and returns x_2.b of it through a9.e_2.d, via the static c that
 * callers can also use directly.
 */
package m5;

public final class z_2 implements a9.c<g7.f_2> {
    private final b9.a_2<v6.b_2> a;

    public z_2(b9.a_2<v6.b_2> readerProvider) {
        this.a = readerProvider;
    }

    public static z_2 a(b9.a_2<v6.b_2> readerProvider) {
        return new z_2(readerProvider);
    }

    public static g7.f_2 c(v6.b_2 config) {
        return a9.e_2.d(x_2.b(config));
    }

    @Override
    public g7.f_2 get() {
        return c(a.get());
    }
}
