package co.midalor.xmlscene.view.impl;

import android.content.Context;
import android.util.Xml;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.midalor.sdk.RaveAssetsContext;
import co.midalor.util.logger.RaveLog;
import co.midalor.xmlscene.util.XMLSceneUtils;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A widget whose view is built from its own XML-scene file, the one its class names in the public
 * static field XML_RESOURCE_NAME (read through RaveAssetsContext). In that file a "label" node is
 * built by PLabelViewBuilder, an "image" node is an ImageView; any other node is a vertical
 * container of its child nodes. A node's "id" attribute is its XML id, and the text inside a label
 * node, a localized-string key, is the label's text.
 *
 * The view is built once and kept as the building result until resetPreviousBuildingResult.
 */
public abstract class AbsPWidgetBuilder extends AbsPConcreteViewBuilder<View> {

    private static final String TAG = "AbsPWidgetBuilder";

    /**
     * The same view is returned by every build until reset, and each build applies the attributes
     * to it again.
     */
    private View mBuildingResult;

    /**
     * What the builder built last: the widget's view, null before it is built.
     */
    public static class BuildingResult {
        public final View view;

        BuildingResult(View view) {
            this.view = view;
        }
    }

    /**
     * The widget's view, null when its XML cannot be read.
     */
    @Override
    protected View createNewView(Context context) {
        // A failed build leaves this null, so the next call tries the XML again.
        if (mBuildingResult == null) {
            mBuildingResult = buildFromXml(context);
        }
        return mBuildingResult;
    }

    /**
     * A new wrapper each call; its view is null before the first build, after a reset or after a
     * failed build.
     */
    public BuildingResult getBuildingResultResult() {
        return new BuildingResult(mBuildingResult);
    }

    public void resetPreviousBuildingResult() {
        mBuildingResult = null;
    }

    private View buildFromXml(Context context) {
        String fileName;
        try {
            // The field must be public, static and a String; getField also finds one inherited
            // from a superclass, and a non-String value throws ClassCastException, which is not
            // caught here.
            fileName = (String) getClass().getField("XML_RESOURCE_NAME").get(null);
        } catch (ReflectiveOperationException e) {
            RaveLog.e(TAG, getClass().getSimpleName() + " names no XML_RESOURCE_NAME", e);
            return null;
        }

        InputStream in = null;
        try {
            in = RaveAssetsContext.getInstance().open(context, fileName);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            // Moves past the XML declaration, whitespace and comments to the root start tag;
            // anything else first throws XmlPullParserException.
            parser.nextTag();
            return buildNode(context, parser);
        } catch (IOException e) {
            RaveLog.e(TAG, "Unable to read " + fileName, e);
        } catch (XmlPullParserException e) {
            RaveLog.e(TAG, "Unable to parse " + fileName, e);
        } finally {
            // A close error is ignored; the view is already built.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // already read
                }
            }
        }
        // Reached only after a read or parse error.
        return null;
    }

    /**
     * Builds the node at the parser's start tag and its children, leaving the parser at its end tag.
     */
    private View buildNode(Context context, XmlPullParser parser) throws IOException, XmlPullParserException {
        String tag = parser.getName();
        Map<String, String> attributes = new HashMap<String, String>();
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }

        List<View> children = new ArrayList<View>();
        StringBuilder text = new StringBuilder();
        int event;
        // Nested end tags are consumed by the recursive calls, so the first END_TAG seen here is
        // this node's own.
        while ((event = parser.next()) != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.START_TAG) {
                // Children are built for every node, but only containers add them; those of a
                // label or image are dropped.
                children.add(buildNode(context, parser));
            } else if (event == XmlPullParser.TEXT) {
                // Collects all text of the node, including whitespace between child tags; only
                // labels use it.
                text.append(parser.getText());
            }
        }

        View view;
        if ("label".equals(tag)) {
            TextView label = new PLabelViewBuilder().build(context, attributes);
            String key = text.toString().trim();
            // Empty or whitespace-only text leaves the label's text as PLabelViewBuilder set it.
            if (key.length() > 0) {
                // The text is a localized-string key, so the shown text is its lookup, not the key
                // itself.
                label.setText(RaveAssetsContext.getInstance().getString(context, key));
            }
            view = label;
        } else if ("image".equals(tag)) {
            view = new ImageView(context);
        } else {
            LinearLayout container = new LinearLayout(context);
            container.setOrientation(LinearLayout.VERTICAL);
            for (View child : children) {
                container.addView(child);
            }
            view = container;
        }

        // Lets XMLSceneUtils.findXMLViewById find the view; a node without "id" gets no tag.
        if (attributes.containsKey("id")) {
            XMLSceneUtils.setXMLId(view, attributes.get("id"));
        }
        return view;
    }
}
