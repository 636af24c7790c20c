package camera;

import kg.i_2;

import tg.l_2;

import ug.f_2;

/**
 * Ignores every focal request. The single INSTANCE can be shared.
 */
public final class NoOpFocalListener extends f_2 implements l_2 {
    public static final NoOpFocalListener INSTANCE = new NoOpFocalListener();

    @Override
    public final Object j(Object p1) {
        t2.c_2.m((ie.a_2) p1, "it");
        return i_2.a;
    }

    public NoOpFocalListener() {
        super(1);
    }
}
