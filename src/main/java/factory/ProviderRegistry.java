/*
 * Registers RxJava's default schedulers with RxJavaPlugins when this class is first initialized.
 * Each init call gets a Callable whose call() reads a scheduler from its own holder class, so a
 * scheduler is built only when its holder is first touched. The order is single, computation, io,
 * then new-thread, with the trampoline class loaded between io and new-thread. The computation
 * scheduler that RxJavaPlugins returns is kept in registered.
 */
package factory;

import java.util.concurrent.Callable;

import io.reactivex.Scheduler;
import io.reactivex.internal.schedulers.ComputationScheduler;
import io.reactivex.internal.schedulers.IoScheduler;
import io.reactivex.internal.schedulers.NewThreadScheduler;
import io.reactivex.internal.schedulers.SingleScheduler;
import io.reactivex.internal.schedulers.TrampolineScheduler;
import io.reactivex.plugins.RxJavaPlugins;

public final class ProviderRegistry {
    static {
        RxJavaPlugins.initSingleScheduler(new FirstFactory());
        // initComputationScheduler calls the factory and, if an init handler is installed, returns
        // that handler's result instead, so registered can differ from ConstantHolderA.instance.
        registered = RxJavaPlugins.initComputationScheduler(new SecondFactory());
        RxJavaPlugins.initIoScheduler(new FourthFactory());
        // Reading the field makes sure its class is initialized.
        TrampolineScheduler loaded = TrampolineScheduler.instance();
        TrampolineScheduler loadedAgain = TrampolineScheduler.instance();
        RxJavaPlugins.initNewThreadScheduler(new ThirdFactory());
    }

    public static final Scheduler registered;

    public static final class SecondFactory implements Callable<Scheduler> {
        @Override
        public final Scheduler call() {
            return ConstantHolderA.instance;
        }
    }

    public static final class ThirdFactory implements Callable<Scheduler> {
        @Override
        public final Scheduler call() {
            return ConstantHolderE.instance;
        }
    }

    public static final class FirstFactory implements Callable<Scheduler> {
        @Override
        public final Scheduler call() {
            return ConstantHolderG.instance;
        }
    }

    public static final class FourthFactory implements Callable<Scheduler> {
        @Override
        public final Scheduler call() {
            return ConstantHolderD.instance;
        }
    }

    /**
     * Holder class: the JVM creates the ComputationScheduler, once and thread-safely, when
     * instance is first read, which happens inside SecondFactory.call().
     */
    public static final class ConstantHolderA {
        public static final ComputationScheduler instance = new ComputationScheduler();
    }

    public static final class ConstantHolderE {
        public static final NewThreadScheduler instance = new NewThreadScheduler();
    }

    public static final class ConstantHolderD {
        public static final IoScheduler instance = new IoScheduler();
    }

    public static final class ConstantHolderG {
        public static final SingleScheduler instance = new SingleScheduler();
    }
}
