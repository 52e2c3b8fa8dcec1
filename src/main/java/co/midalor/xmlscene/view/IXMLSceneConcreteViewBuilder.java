package co.midalor.xmlscene.view;

import android.content.Context;
import android.view.View;

import java.util.Map;

/**
 * Builds the view of one node of an XML scene from the node's XML attributes.
 */
public interface IXMLSceneConcreteViewBuilder {

    /**
     * Keys are attribute names and values their raw strings as written in the node.
     */
    View build(Context context, Map<String, String> xmlAttributes);
}
