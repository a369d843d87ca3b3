// Stand-in for androidx.percentlayout's PercentRelativeLayout, because no registry serves that library: a plain RelativeLayout.
package androidx.percentlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class PercentRelativeLayout extends RelativeLayout {
	public PercentRelativeLayout(Context context) {
		super(context);
	}

	public PercentRelativeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
