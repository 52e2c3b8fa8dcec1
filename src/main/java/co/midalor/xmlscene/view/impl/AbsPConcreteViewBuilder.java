package co.midalor.xmlscene.view.impl;

import android.content.Context;
import android.view.View;

import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Builds the view of one kind of XML-scene node. The builder's attributes hold its defaults; the
 * node's XML attributes of the same names replace them.
 */
public abstract class AbsPConcreteViewBuilder<T extends View> implements IXMLSceneConcreteViewBuilder {

    /**
     * Insertion order is kept, so attributes apply in the order first added; replacing a name
     * keeps its original position.
     */
    private final Map<String, IXMLSceneAttribute> mAttributes = new LinkedHashMap<String, IXMLSceneAttribute>();

    public AbsPConcreteViewBuilder() {
    }

    /**
     * Adds the attributes, in order; one of the same name as an earlier one replaces it.
     */
    public void addAttributes(Collection<IXMLSceneAttribute> attributes) {
        for (IXMLSceneAttribute attribute : attributes) {
            mAttributes.put(attribute.getName(), attribute);
        }
    }

    protected abstract T createNewView(Context context);

    /**
     * Builds the view of a node with the node's XML attributes; those that are not attributes of
     * this builder are left out.
     */
    @Override
    public T build(Context context, Map<String, String> xmlAttributes) {
        // Values are written into the builder's shared attribute objects, so a value set by one
        // node stays in effect for later builds whose nodes omit it.
        for (Map.Entry<String, String> xmlAttribute : xmlAttributes.entrySet()) {
            IXMLSceneAttribute attribute = mAttributes.get(xmlAttribute.getKey());
            if (attribute != null) {
                attribute.setupValue(xmlAttribute.getValue());
            }
        }

        // All values are set up before the view exists, so a value that fails to parse throws
        // before any view is created.
        T view = createNewView(context);
        // Every attribute of the builder is applied, including those the node did not set, which
        // apply their current value.
        for (IXMLSceneAttribute attribute : mAttributes.values()) {
            attribute.apply(view);
        }
        return view;
    }
}
