/*
 * get() reads only the Boolean from a and hands the holders b and c themselves, not their values,
 * to l_2.a through the static c, so those two are not read here; the result goes through a9.e_2.d.
 */
package m5;

public final class m_2 implements a9.c<n6.e_2> {
    private final b9.a_2<Boolean> a;

    private final b9.a_2<n6.a_2> b;

    private final b9.a_2<n6.c> c;

    public m_2(b9.a_2<Boolean> enabledProvider, b9.a_2<n6.a_2> sourceProvider, b9.a_2<n6.c> policyProvider) {
        this.a = enabledProvider;
        this.b = sourceProvider;
        this.c = policyProvider;
    }

    public static m_2 a(b9.a_2<Boolean> enabledProvider, b9.a_2<n6.a_2> sourceProvider, b9.a_2<n6.c> policyProvider) {
        return new m_2(enabledProvider, sourceProvider, policyProvider);
    }

    public static n6.e_2 c(boolean enabled, b9.a_2<n6.a_2> source, b9.a_2<n6.c> policy) {
        return a9.e_2.d(l_2.a(enabled, source, policy));
    }

    @Override
    public n6.e_2 get() {
        return c(a.get().booleanValue(), b, c);
    }
}
