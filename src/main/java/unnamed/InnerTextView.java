package unnamed;

import com.facebook.react.bridge.ReactContext;
import com.horcrux.svg.z0;

/** A text node inside another text: it continues its parent's layout instead of starting afresh. */
public class InnerTextView extends z0 {

    public InnerTextView(ReactContext reactContext) {
        super(reactContext);
    }
}
