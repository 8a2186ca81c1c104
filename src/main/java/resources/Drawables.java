package resources;

import com.brametra.app.R;

/** Drawable ids for code that names them outside the R class. */
public final class Drawables {
    public static final int appIcon = R.drawable.app_icon;

    private Drawables() {}
}
