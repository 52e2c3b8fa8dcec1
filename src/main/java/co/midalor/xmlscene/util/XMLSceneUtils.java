package co.midalor.xmlscene.util;

import android.view.View;
import android.view.ViewGroup;

import co.midalor.sdk.R;

/**
 * Helpers of the XML scenes. A view built from an XML-scene node carries the node's XML id in its
 * tag R.id.css_attribute, where the CSS engine also reads it.
 */
public class XMLSceneUtils {

    public enum TextViewMode {
        /** Text views keep their font padding. */
        DEFAULT,
        /** Labels are built without font padding. */
        NOPADDING
    }

    /**
     * One setting for the whole process, shared by every scene built after it is set.
     */
    public static TextViewMode textViewMode = TextViewMode.DEFAULT;

    public static void setXMLId(View view, String xmlId) {
        view.setTag(R.id.css_attribute, xmlId);
    }

    /**
     * The view of the hierarchy under root (root included) whose XML id is xmlId, or null.
     */
    public static View findXMLViewById(View root, String xmlId) {
        // Calling equals on xmlId means a view with no tag simply does not match; a null xmlId
        // throws.
        if (xmlId.equals(root.getTag(R.id.css_attribute))) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            // Depth-first in child order, so when two views share an XML id the first one reached
            // is returned.
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findXMLViewById(group.getChildAt(i), xmlId);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
