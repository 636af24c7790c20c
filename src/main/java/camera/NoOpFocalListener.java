/*
 * A shared focal listener that checks the request is not null and otherwise ignores it.
 */
package camera;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;

public final class NoOpFocalListener extends Lambda<Unit> implements Function1<FocalRequest, Unit> {
    public static final NoOpFocalListener INSTANCE = new NoOpFocalListener();

    @Override
    public final Unit invoke(FocalRequest p1) {
        // A null request still throws, even though it is not used.
        Intrinsics.checkNotNullParameter(p1, "it");
        return Unit.INSTANCE;
    }

    public NoOpFocalListener() {
        super(1);
    }
}
