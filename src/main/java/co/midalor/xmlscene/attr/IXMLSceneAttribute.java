package co.midalor.xmlscene.attr;

import android.view.View;

/**
 * An attribute of an XML-scene node, such as a label's font: it reads its value from the XML text
 * and applies it to the node's view.
 */
public interface IXMLSceneAttribute {

    /**
     * The attribute's name in the XML, e.g. "font".
     */
    String getName();

    /**
     * apply uses what setupValue parsed, so setupValue must run first.
     */
    void setupValue(String value);

    void apply(View view);
}
