package co.midalor.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Xml;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import co.midalor.sdk.ui.RaveSceneListener;
import co.midalor.sdk.ui.SceneContextView;
import co.midalor.sdk.ui.xmlscene.builder.widget.EditProfilePictureWidget;
import co.midalor.util.logger.RaveLog;
import co.midalor.xmlscene.util.XMLSceneUtils;
import co.midalor.xmlscene.view.IXMLSceneConcreteViewBuilder;
import co.midalor.xmlscene.view.impl.PLabelViewBuilder;

import com.gorillagraph.cssengine.CSSEngine;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A scene of the SDK: a view built from XML-scene files and styled by CSS files, both read by name
 * through RaveAssetsContext, shown over an activity by a SceneContextView.
 *
 * The XML-scene nodes are "label" (a TextView built by PLabelViewBuilder), "button", "text-field"
 * (an EditText, its "placeholder" attribute a localized-string key), "checkbox", "image" and
 * "edit-profile-picture-widget"; any other node is a vertical container of its child nodes. The
 * text inside a node is a localized-string key, the text of a label, button or checkbox. A node's
 * "id" attribute is its XML id, and its "action" attribute names the tap action a tap on it runs:
 * the listener added under that name when the tap happens.
 *
 * The view is built when the scene is shown, not in the constructor, so the fields of subclasses
 * are set by then. Then the scene is started and resumed; finishing pauses it, takes it off the
 * screen and destroys it. The scene completes once: its listener hears only the first of
 * finish and callbackSceneComplete.
 */
public abstract class RaveSceneContext {

    private static final String TAG = "RaveSceneContext";

    private Context mContext;
    private SceneContextView mSceneContextView;
    private ViewGroup mRootView;
    private RaveSceneListener mListener;
    /**
     * Looked up by action name when the tap happens, so listeners may be added after the view is
     * built.
     */
    private final Map<String, View.OnClickListener> mTapListeners = new HashMap<String, View.OnClickListener>();
    /**
     * A list per id, because several nodes may share an id. It is reset with each new root.
     */
    private final Map<String, List<IXMLSceneConcreteViewBuilder>> mBuilders =
            new HashMap<String, List<IXMLSceneConcreteViewBuilder>>();
    /**
     * Lets finish pause only a resumed scene.
     */
    private boolean mResumed;
    /**
     * Makes finish run once.
     */
    private boolean mFinished;
    /**
     * Makes the listener hear only one completion, whichever of finish or callbackSceneComplete
     * comes first.
     */
    private boolean mCompleted;

    public RaveSceneContext(Activity activity) {
        mContext = activity;
    }

    public void setContext(Context context) {
        mContext = context;
    }

    public Context getContext() {
        return mContext;
    }

    /**
     * An empty root for the scene's view; XML ids are looked up under it from now on.
     */
    public ViewGroup createDefaultRootView() {
        mRootView = new FrameLayout(mContext);
        // Cleared so that builders of an earlier root are not found under the new one.
        mBuilders.clear();
        return mRootView;
    }

    /**
     * Called each time the scene's view is put on the screen.
     */
    public void onViewAdded() {
    }

    public void onStart() {
    }

    public void onResume() {
        mResumed = true;
    }

    public void onPause() {
        mResumed = false;
    }

    public void onDestroy() {
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Closes the scene as cancelled.
     */
    public void onBackPressed() {
        finish(true);
    }

    /**
     * Shows the scene over its activity, full screen.
     */
    public void show() {
        // The context must be an Activity here, or the cast throws ClassCastException.
        SceneContextView view = new SceneContextView((Activity) mContext);
        view.setSceneContext(this);
        // Set before show, so that finish can hide the view even while it is being shown.
        setSceneContextView(view);
        view.show();
    }

    public void setSceneContextView(SceneContextView sceneContextView) {
        mSceneContextView = sceneContextView;
    }

    /**
     * The view holding the scene on the screen, null before it is shown.
     */
    public SceneContextView getView() {
        return mSceneContextView;
    }

    /**
     * Builds the nodes of the XML-scene file into the parent.
     */
    public void loadSceneXML(String fileName, ViewGroup parent) {
        InputStream in = null;
        try {
            in = RaveAssetsContext.getInstance().open(mContext, fileName);
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, "UTF-8");
            // Moves to the root's start tag, skipping the XML declaration and whitespace. It
            // throws when the first thing is not a tag.
            parser.nextTag();
            // One root node per file, and nothing after its end tag is read. addView runs only
            // after the whole tree is built, so a broken file adds nothing.
            parent.addView(buildNode(parser));
        } catch (IOException e) {
            RaveLog.e(TAG, "Unable to read " + fileName, e);
        } catch (XmlPullParserException e) {
            RaveLog.e(TAG, "Unable to parse " + fileName, e);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // already read
                }
            }
        }
    }

    /**
     * Builds the node at the parser's start tag and its children, leaving the parser at its end tag.
     */
    private View buildNode(XmlPullParser parser) throws IOException, XmlPullParserException {
        String tag = parser.getName();
        Map<String, String> attributes = new HashMap<String, String>();
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            attributes.put(parser.getAttributeName(i), parser.getAttributeValue(i));
        }

        List<View> children = new ArrayList<View>();
        StringBuilder text = new StringBuilder();
        int event;
        // Nested end tags are consumed by the recursive calls, so this loop stops at this node's
        // own end tag.
        while ((event = parser.next()) != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.START_TAG) {
                children.add(buildNode(parser));
            } else if (event == XmlPullParser.TEXT) {
                // Text around child tags is joined. For example, "Sign " and "in" around a child
                // give "Sign in".
                text.append(parser.getText());
            }
        }

        IXMLSceneConcreteViewBuilder builder = null;
        View view;
        if ("label".equals(tag)) {
            builder = new PLabelViewBuilder();
            view = builder.build(mContext, attributes);
        } else if ("button".equals(tag)) {
            view = new Button(mContext);
        } else if ("text-field".equals(tag)) {
            EditText field = new EditText(mContext);
            if (attributes.containsKey("placeholder")) {
                field.setHint(getLocalizedString(attributes.get("placeholder")));
            }
            view = field;
        } else if ("checkbox".equals(tag)) {
            view = new CheckBox(mContext);
        } else if ("image".equals(tag)) {
            view = new ImageView(mContext);
        } else if (EditProfilePictureWidget.PEGASUS_XML_TAG.equals(tag)) {
            builder = new EditProfilePictureWidget();
            view = builder.build(mContext, attributes);
        } else {
            // Only containers add the built children. The children of the other nodes are built
            // and dropped.
            LinearLayout container = new LinearLayout(mContext);
            container.setOrientation(LinearLayout.VERTICAL);
            for (View child : children) {
                container.addView(child);
            }
            view = container;
        }

        // Trimmed so that whitespace between child tags sets no text. For example, "  Cancel\n"
        // becomes the key "Cancel".
        String key = text.toString().trim();
        // Buttons, checkboxes and text fields are TextViews too, so a text field gets the text as
        // its content.
        if (view instanceof TextView && key.length() > 0) {
            ((TextView) view).setText(getLocalizedString(key));
        }

        String xmlId = attributes.get("id");
        if (xmlId != null) {
            XMLSceneUtils.setXMLId(view, xmlId);
            // Only labels and widgets are registered here. Plain views are found through
            // findViewByXMLId.
            if (builder != null) {
                List<IXMLSceneConcreteViewBuilder> builders = mBuilders.get(xmlId);
                if (builders == null) {
                    builders = new ArrayList<IXMLSceneConcreteViewBuilder>();
                    mBuilders.put(xmlId, builders);
                }
                builders.add(builder);
            }
        }

        final String action = attributes.get("action");
        if (action != null) {
            // The listener is fetched on each tap, so rebinding takes effect at once and an
            // unbound action does nothing.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    View.OnClickListener listener = mTapListeners.get(action);
                    if (listener != null) {
                        listener.onClick(v);
                    }
                }
            });
        }
        return view;
    }

    /**
     * Styles the views under root with the CSS file.
     */
    public void applyCSS(String fileName, ViewGroup root) {
        try {
            new CSSEngine(RaveAssetsContext.getInstance().open(mContext, fileName)).applyToHierarchy(root);
        } catch (IOException e) {
            RaveLog.e(TAG, "Unable to read " + fileName, e);
        }
    }

    /**
     * The view of the scene with the XML id, or null.
     */
    public View findViewByXMLId(String xmlId) {
        // Null before createDefaultRootView.
        return mRootView == null ? null : XMLSceneUtils.findXMLViewById(mRootView, xmlId);
    }

    /**
     * The builders of the nodes of the scene with the XML id (labels and widgets), in XML order;
     * empty when there are none.
     */
    public List<IXMLSceneConcreteViewBuilder> findBuildersById(String xmlId) {
        List<IXMLSceneConcreteViewBuilder> builders = mBuilders.get(xmlId);
        // A miss returns a new list, so adding to it registers nothing. A hit returns the live
        // list.
        return builders == null ? new ArrayList<IXMLSceneConcreteViewBuilder>() : builders;
    }

    /**
     * Binds the tap action to the listener, replacing the one bound before under that name.
     */
    public void addOnTapListener(String actionName, View.OnClickListener listener) {
        mTapListeners.put(actionName, listener);
    }

    /**
     * The text of the localized-string key; a key with no text is its own text.
     */
    public String getLocalizedString(CharSequence key) {
        return RaveAssetsContext.getInstance().getString(mContext, key).toString();
    }

    public void setListener(RaveSceneListener listener) {
        mListener = listener;
    }

    /**
     * Tells the listener that the scene is done, the first time only.
     */
    public void callbackSceneComplete(boolean cancelled) {
        if (!mCompleted) {
            mCompleted = true;
            if (mListener != null) {
                // The second argument is always null here.
                mListener.onSceneComplete(cancelled, null);
            }
        }
    }

    public void finish() {
        finish(false);
    }

    /**
     * Pauses the scene, takes it off the screen, destroys it and completes it; once.
     */
    public void finish(boolean cancelled) {
        // A second finish, for example a back press after the cancel button, does nothing.
        if (mFinished) {
            return;
        }
        mFinished = true;

        // Pauses only a resumed scene, so onPause never runs twice.
        if (mResumed) {
            onPause();
        }
        if (mSceneContextView != null) {
            mSceneContextView.hide();
        }
        onDestroy();
        // Last, so the listener hears after the scene is off the screen and destroyed. If
        // callbackSceneComplete already ran, the listener is not told again.
        callbackSceneComplete(cancelled);
    }

    public boolean isFinished() {
        return mFinished;
    }

    /**
     * Closes every scene on the screen, this one included, as cancelled.
     */
    public void dismissAll() {
        MidaLor.getManager().getSceneViewManager().dismissAll();
    }

    public void clearFocus() {
        // Before a root exists there is no focus to clear.
        View focused = mRootView == null ? null : mRootView.findFocus();
        if (focused != null) {
            focused.clearFocus();
        }
    }

    public void closeSoftKeyboard() {
        InputMethodManager inputMethodManager = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null && mRootView != null) {
            inputMethodManager.hideSoftInputFromWindow(mRootView.getWindowToken(), 0);
        }
    }
}
