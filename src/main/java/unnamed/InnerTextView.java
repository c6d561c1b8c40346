package unnamed;

import com.facebook.react.bridge.ReactContext;
import com.horcrux.svg.TextView;

/** A text node inside another text: it continues its parent's layout instead of starting afresh. */
public class InnerTextView extends TextView {

    public InnerTextView(ReactContext reactContext) {
        super(reactContext);
    }
}
