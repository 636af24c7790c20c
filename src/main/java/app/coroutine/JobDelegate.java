package app.coroutine;

import ch.k0_2;
import ch.k_2;
import ch.m_2;
import ch.n;
import ch.x0_2;

import eh.d_2;

import java.util.concurrent.CancellationException;

import kg.i_2;

import mg.f_2;

import t2.c_2;

import tg.l_2;
import tg.p_2;

// Forwards every job operation to an internal boolean job
public final class JobDelegate<T> implements x0_2
{
    public final d_2<T> result;
    public final n<Boolean> job;

    public JobDelegate()
    {
        d_2<T> result = new d_2<>();
        n job = u.d_2.b();

        this.result = result;
        this.job = job;
    }

    /**
     * Start, cancellation and child attachment all act on the inner job. This wrapper keeps no job
     * state of its own, so the two cannot disagree.
     */
    @Override
    public final CancellationException U()
    {
        return this.job.U();
    }

    @Override
    public final boolean a()
    {
        return this.job.a();
    }

    @Override
    public final k_2 b0(m_2 child)
    {
        return this.job.b0(child);
    }

    @Override
    public final k0_2 f(boolean firstOption, boolean secondOption, l_2<? super Throwable, i_2> handler)
    {
        return this.job.f(firstOption, secondOption, handler);
    }

    @Override
    public final <R> R fold(R initial, p_2<? super R, ? super f_2.a_2, ? extends R> operation)
    {
        return this.job.fold(initial, operation);
    }

    @Override
    public final <E extends f_2.a_2> E get(f_2.b_2<E> key)
    {
        c_2.m(key, "key");
        return this.job.get(key);
    }

    @Override
    public final f_2.b_2<?> getKey()
    {
        // Reports the inner job's key, so context lookups find the inner job under the same key.
        return this.job.getKey();
    }

    @Override
    public final f_2 minusKey(f_2.b_2<?> key)
    {
        c_2.m(key, "key");
        return this.job.minusKey(key);
    }

    @Override
    public final f_2 plus(f_2 context)
    {
        c_2.m(context, "context");
        return this.job.plus(context);
    }

    @Override
    public final boolean start()
    {
        return this.job.start();
    }
}
