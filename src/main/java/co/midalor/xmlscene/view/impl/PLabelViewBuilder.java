/*
 * Builds the plain text labels of XML scenes: a TextView with a fixed elevation, plus default
 * attribute values for font, text color, alignment and line count. Subclasses change the color,
 * alignment and line defaults by overriding the protected getters. The constructor calls these
 * getters, so an override runs before the subclass's own field initializers and cannot rely on
 * them.
 */
package co.midalor.xmlscene.view.impl;

import android.content.Context;
import android.support.v4.view.ViewCompat;
import android.widget.TextView;

import co.midalor.xmlscene.attr.IXMLSceneAttribute;
import co.midalor.xmlscene.attr.impl.PFontAttribute;
import co.midalor.xmlscene.attr.impl.PNumberOfLinesAttribute;
import co.midalor.xmlscene.attr.impl.PTextAligmentAttribute;
import co.midalor.xmlscene.attr.impl.PTextColorAttribute;
import co.midalor.xmlscene.util.XMLSceneUtils;

import java.util.ArrayList;
import java.util.Collection;

public class PLabelViewBuilder extends AbsPConcreteViewBuilder<TextView> {

    public PLabelViewBuilder() {
        super();
        final Collection<IXMLSceneAttribute> attributes = new ArrayList<IXMLSceneAttribute>(3);
        attributes.add(createFontAttribute());
        attributes.add(createTextColorAttribute());
        attributes.add(createTextAlignmentAttribute());
        attributes.add(createNumberOfLinesAttribute());
        addAttributes(attributes);
    }

    private IXMLSceneAttribute createTextAlignmentAttribute() {
        final IXMLSceneAttribute out = new PTextAligmentAttribute();
        out.setupValue(getDefaultAlignmentStrName());
        return out;
    }

    /**
     * Defaults are strings that each attribute's setupValue takes: left alignment here, one line
     * and white text below.
     */
    protected String getDefaultAlignmentStrName() {
        return PTextAligmentAttribute.Alignment.Left.alignmentStrName;
    }

    private IXMLSceneAttribute createNumberOfLinesAttribute() {
        final IXMLSceneAttribute out = new PNumberOfLinesAttribute();
        out.setupValue(getDefaultNumberOfLinesValue());
        return out;
    }

    protected String getDefaultNumberOfLinesValue() {
        return "1";
    }

    private IXMLSceneAttribute createTextColorAttribute() {
        final IXMLSceneAttribute out = new PTextColorAttribute();
        out.setupValue(getDefaultTextColor());
        return out;
    }

    protected String getDefaultTextColor() {
        return "white";
    }

    private IXMLSceneAttribute createFontAttribute() {
        final IXMLSceneAttribute out = new PFontAttribute();
        // The font default is fixed here and has no getter, so unlike the other defaults a
        // subclass cannot replace it by overriding.
        out.setupValue("system 14.0");
        return out;
    }

    @Override
    protected TextView createNewView(final Context inContext) {
        final TextView label = new TextView(inContext);
        // ViewCompat applies the elevation only where the platform supports it. In NOPADDING mode
        // the extra font padding is also dropped, so the text sits tight in its bounds.
        ViewCompat.setElevation(label, 7f);
        if (XMLSceneUtils.textViewMode == XMLSceneUtils.TextViewMode.NOPADDING) {
            label.setIncludeFontPadding(false);
        }
        return label;
    }
}
