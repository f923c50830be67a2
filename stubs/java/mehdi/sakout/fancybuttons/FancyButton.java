/*
 * Stand-in for the FancyButtons library's FancyButton (the library is not served here): a plain
 * Button with the one extra call the app makes. Its label is the layout's android:text.
 */
package mehdi.sakout.fancybuttons;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

public class FancyButton extends Button {

    public FancyButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Uses the font asset of that name; a blank name keeps the current font.
     */
    public void setCustomTextFont(String fontName) {
        if (fontName != null && !fontName.trim().isEmpty()) {
            setTypeface(Typeface.createFromAsset(getContext().getAssets(), fontName));
        }
    }
}
