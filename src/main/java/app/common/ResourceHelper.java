/*
 * Looks up the app's own resources by name at run time through Resources.getIdentifier in the
 * context's package, so an unknown name gives id 0, a null drawable or a null string. getSvnoCode
 * builds on getStringByName to read an integer code from the SVNO string resource, with 0 meaning
 * unset.
 */
package app.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public class ResourceHelper {

    private Context context;
    private Resources resources;
    private Boolean cachedFlag = null;
    private Boolean cachedValue = null;

    public ResourceHelper(Context context) {
        this.context = context;
        this.resources = context.getResources();
    }

    public Drawable getDrawableByName(String name) {
        int rid = getResourceId(name, "drawable");
        // getIdentifier returns 0 for an unknown name, so only a found id is resolved.
        if (rid > 0) {
            return resources.getDrawable(rid);
        }
        return null;
    }

    public int getResourceId(String name, String type) {
        return resources.getIdentifier(name, type, context.getPackageName());
    }

    public String getStringByName(String name) {
        if (resources == null) {
            resources = context.getResources();
        }
        int rid = resources.getIdentifier(name, "string", context.getPackageName());
        if (rid > 0) {
            return resources.getString(rid);
        }

        return null;
    }

    /**
     * A missing or non-numeric SVNO string gives 0: "12" yields 12, "abc" yields 0.
     */
    public int getSvnoCode() {
        String value = getStringByName("SVNO");
        int svno = 0;
        try {
            if (value != null) {
                svno = Integer.parseInt(value);
            }
        } catch (NumberFormatException e) {
            svno = 0;
        }
        return svno;
    }

    public boolean isSvnoUnset() {
        // True both when SVNO is missing or unparsable and when it is literally 0.
        return getSvnoCode() == 0;
    }
}
