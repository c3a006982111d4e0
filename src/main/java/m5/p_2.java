/*
 * get() reads one x6.b_2 from a and returns n_2.a.a of it, passed through a9.e_2.d; the static a
 * only constructs an instance.
 */
package m5;

public final class p_2 implements a9.c<x6.a_2> {
    private final b9.a_2<x6.b_2> a;

    public p_2(b9.a_2<x6.b_2> readerProvider) {
        this.a = readerProvider;
    }

    public static p_2 a(b9.a_2<x6.b_2> readerProvider) {
        return new p_2(readerProvider);
    }

    public static x6.a_2 c(x6.b_2 reader) {
        return a9.e_2.d(n_2.a.a(reader));
    }

    @Override
    public x6.a_2 get() {
        return c(a.get());
    }
}
