/*
 * Implements j_2 by splitting fields in two: COVER_ART entries live in the local list c_4 of g_2
 * objects, and every other key goes to the d_2 delegate b. Reads, counts and emptiness combine
 * both sides, but the iterator from e() comes from the delegate alone, and d() builds a field with
 * c() and stores it through h().
 */
package mb;

import ab.g_2;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import jb.b_2;
import jb.c;
import jb.h_2;
import jb.j_2;
import jb.l_2;

import wb.d_2;

public class a_2 implements j_2 {

    private d_2 b = null;
    private List<g_2> c_4 = new ArrayList<g_2>();

    public a_2() {
        this(d_2.m(), new ArrayList<g_2>());
    }

    public a_2(d_2 delegate, List<g_2> coverArts) {
        this.b = delegate;
        this.c_4 = coverArts;
    }

    @Override
    public List<l_2> a(c fieldKey) throws h_2 {
        if (fieldKey.equals(c.COVER_ART)) {
            // Returns a fresh list, so callers adding to it do not change c_4.
            List<l_2> l = new ArrayList<l_2>();
            for (g_2 picture : c_4)
                l.add(picture);
            return l;
        } else
            return b.a(fieldKey);
    }

    @Override
    public int b() {
        return b.b() + c_4.size();
    }

    public l_2 c(c genericKey, String value) throws h_2, b_2 {
        if (genericKey.equals(c.COVER_ART))
            throw new UnsupportedOperationException(org.jaudiotagger.logging.b_2.ARTWORK_CANNOT_BE_CREATED_WITH_THIS_METHOD.getMsg());
        else
            return b.g(genericKey, value);
    }

    @Override
    public void d(c genericKey, String value) throws h_2, b_2 {
        l_2 artwork = c(genericKey, value);
        h(artwork);
    }

    @Override
    public Iterator<l_2> e() {
        return b.e();
    }

    public List<g_2> f() {
        return c_4;
    }

    public d_2 g() {
        return b;
    }

    public void h(l_2 artwork) throws b_2 {
        // Pictures occupy the first slot of the list; other fields go to the delegate
        if (artwork instanceof g_2) {
            // h only touches slot 0: with two entries in c_4, a new g_2 replaces the first and the
            // size stays 2.
            if (c_4.size() == 0) {
                c_4.add(0, (g_2) artwork);
            } else {
                c_4.set(0, (g_2) artwork);
            }
        } else {
            b.k(artwork);
        }
    }

    @Override
    public boolean isEmpty() {
        return (b == null || b.isEmpty()) && c_4.size() == 0;
    }

}
