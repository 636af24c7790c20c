package factory;

import java.util.concurrent.Callable;

import rf.i_2;

public final class ProviderRegistry {
    static {
        uf.a_2.a(new FirstFactory());
        registered = uf.a_2.a(new SecondFactory());
        uf.a_2.a(new FourthFactory());
        // Reading the field makes sure its class is initialized.
        i_2 loaded = i_2.a;
        i_2 loadedAgain = i_2.a;
        uf.a_2.a(new ThirdFactory());
    }

    /**
     * Assigned in the static block above, which Java allows for an assignment by simple name. It
     * has no initializer of its own, so the value set there stays.
     */
    public static final hf.b_2 registered;

    public static final class SecondFactory implements Callable {
        @Override
        public final Object call() {
            return ConstantHolderA.instance;
        }
    }

    public static final class ThirdFactory implements Callable {
        @Override
        public final Object call() {
            return ConstantHolderE.instance;
        }
    }

    public static final class FirstFactory implements Callable {
        @Override
        public final Object call() {
            return ConstantHolderG.instance;
        }
    }

    public static final class FourthFactory implements Callable {
        @Override
        public final Object call() {
            return ConstantHolderD.instance;
        }
    }

    /**
     * Each holder creates its instance only when its factory's call() first reads the field.
     */
    public static final class ConstantHolderA {
        public static final rf.a_2 instance = new rf.a_2();
    }

    public static final class ConstantHolderE {
        public static final rf.c_2 instance = new rf.c_2();
    }

    public static final class ConstantHolderD {
        public static final rf.b_2 instance = new rf.b_2();
    }

    public static final class ConstantHolderG {
        public static final rf.h_2 instance = new rf.h_2();
    }
}
