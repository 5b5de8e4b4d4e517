// Stand-in for mediarouter (androidx.mediarouter.app.MediaRouteButton): the Cast button. There is
// nothing to cast to, so it is a plain view that draws nothing.
package androidx.mediarouter.app;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class MediaRouteButton extends View {

    public MediaRouteButton(Context context) {
        super(context);
    }

    public MediaRouteButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
