package callbacks;

import kotlin.jvm.functions.Function0;
import telrinor.famlife.top.MainActivity;

/** Kind 1 answers whether the analysis is cancelled: the activity is gone. */
public final class ActivityCallback implements Function0 {
    public final MainActivity activity;
    public final int kind;

    public ActivityCallback(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final Object invoke() {
        return activity.destroyed;
    }
}
