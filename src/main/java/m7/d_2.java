/*
 * Sends errors to f_2.b; the message form drops its message via f_2.a.
 */
package m7;

public final class d_2 implements g_2 {
    @Override
    public final void a(Exception e) {
        f_2.b(e);
    }

    @Override
    public void b(Exception e, final String message) {
        f_2.a(this, e, message);
    }
}
