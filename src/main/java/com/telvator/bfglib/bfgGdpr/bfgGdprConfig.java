package com.telvator.bfglib.bfgGdpr;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.util.Linkify;

import com.telvator.bfglib.bfgutils.JsonValidator;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgViewUtils.bfgViewUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.ObjectMapper;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class for representing data containing the GDPR policies and configurations for displaying
 * them to the game's end user.
 */
class bfgGdprConfig implements JsonValidator
{
    private static final String TAG = bfgGdprConfig.class.getSimpleName();

    /**
     * These are status codes returned by setValuesFromJson and getLastParseResultCode.
     */
    static final int INVALID = 2;
    static final int OK = 1;
    static final int UNCONFORMING = 3;

    /**
     * Policies are kept in their array order. Each entry has passed jsonIsValid and has a unique
     * id.
     */
    final ArrayList<bfgGdprPolicyConfig> mPolicyConfigs = new ArrayList<>();

    private boolean mIsValid = false;
    private String mDuplicatePolicyId = null;

    public bfgGdprConfig() {}

    /**
     * Public constructor
     * @param configString a JSON string representation of a GDPR policy array
     */
    public bfgGdprConfig(@Nullable String configString)
    {
        // A null or malformed string leaves the object invalid with no policies.
        fromJson(configString);
    }

    @SuppressWarnings("unused")
    public bfgGdprConfig(@NonNull JSONArray policies)
    {
        setValuesFromJson(policies);
    }

    /**
     * Whether this object was initialized with a valid set of policies or not
     * @return true if the data is valid, false otherwise
     */
    boolean isValid()
    {
        return mIsValid;
    }

    @Override
    public boolean jsonIsValid()
    {
        return isValid();
    }

    /**
     * Returns a list of policies and their configurations
     * @return all GDPR policies received
     */
    @NonNull
    ArrayList<bfgGdprPolicyConfig> getPolicyConfigs()
    {
        return mPolicyConfigs;
    }

    /**
     * Sets up this object from a JSON array of policies. Parsing stops at the first policy that fails.
     * @param policies a JSON array of policies and their configurations
     * @return {@code OK} if all policies are valid, {@code INVALID} if a policy could not be parsed,
     * otherwise the parse result code of the failing policy, or {@code UNCONFORMING} on a duplicate policy ID.
     */
    int setValuesFromJson(@NonNull JSONArray policies)
    {
        // Parsing stops at the first failure, but policies parsed before it stay in mPolicyConfigs
        // even though mIsValid is false.
        int returnStatus = OK;
        // An empty array keeps this true, so zero policies count as valid.
        boolean isValid = true;

        mPolicyConfigs.clear();
        ArrayList<String> policyIds = new ArrayList<>();

        ObjectMapper mapper = new ObjectMapper();
        for (int idx = 0; idx < policies.length(); idx++)
        {
            try
            {
                JSONObject jsonConfig = policies.getJSONObject(idx);
                String configString = jsonConfig.toString();
                bfgGdprConfig.bfgGdprPolicyConfig config = mapper.readValue(configString, bfgGdprConfig.bfgGdprPolicyConfig.class);
                isValid = config.jsonIsValid();

                // Ensure that "config.optional" was passed explicitly
                if (isValid)
                {
                    JSONObject dialogJson = jsonConfig.getJSONObject("config");
                    // A primitive boolean defaults to false when "optional" is missing, so the
                    // key's presence has to be checked in the raw JSON.
                    isValid = (dialogJson.has("optional"));
                    config.parseResultCode = isValid ? OK : UNCONFORMING;
                }

                if (isValid)
                {
                    String configId = config.id;
                    // policy IDs must be unique
                    if (!policyIds.contains(configId))
                    {
                        policyIds.add(configId);
                        // Spanned text is transient. It is rebuilt here and in readObject.
                        config.spannedPolicyText = bfgViewUtil.linkifyHtml(config.policyText, Linkify.WEB_URLS);
                        mPolicyConfigs.add(config);
                    }
                    else
                    {
                        bfgLog.e(TAG, "Received multiple GDPR policies with the same policy ID. Failed policy requirements.");
                        // The duplicate id is kept until it is read with
                        // getDuplicatePolicyId(true).
                        mDuplicatePolicyId = configId;
                        isValid = false;
                        returnStatus = UNCONFORMING;
                        break;
                    }
                }
                else
                {
                    bfgLog.e(TAG, String.format(Locale.US,
                            "Unable to parse GDPR policy #%d - aborting", idx));
                    returnStatus = config.getLastParseResultCode();
                    break;
                }
            }
            catch (Exception e) // Unable to parse the policy
            {
                bfgLog.e(TAG, String.format(Locale.US,
                        "Unable to parse GDPR policy #%d - aborting", idx));
                returnStatus = INVALID;
                isValid = false;
                break;
            }
        }

        mIsValid = isValid;
        return returnStatus;
    }

    /**
     * Sets object's data using a JSON string
     * @param json String version of JSON adhering to schema
     * @return {@code true} if the object is properly initialized
     */
    private boolean fromJson(@Nullable String json)
    {
        try
        {
            // A malformed string throws JSONException; a null one, NullPointerException.
            setValuesFromJson(new JSONArray(json));
        }
        catch (JSONException | NullPointerException e)
        {
            bfgLog.e(TAG, "Unable to parse GDPR config");
            mIsValid = false;
        }

        return mIsValid;
    }

    /**
     * Whether we received more than one policy with the same ID
     * @param resetFlag whether to indicate this method requires its flag reset
     * @return the duplicated policy id string, or null if no duplicate ID is found
     */
    protected String getDuplicatePolicyId(boolean resetFlag)
    {
        // Reading with resetFlag true consumes the duplicate, so a later call returns null.
        String duplicate = mDuplicatePolicyId;

        if (resetFlag)
        {
            mDuplicatePolicyId = null;
        }

        return duplicate;
    }

    /**
     * This class represents the GDPR policy data structure, which contains things like the policy ID,
     * the text to display and/or accept/decline, the buttons to display, etc.
     * It is populated by the Jackson Mapper.
     */
    @SuppressWarnings("unused")
    @JsonIgnoreProperties(ignoreUnknown = true)
    static class bfgGdprPolicyConfig implements Serializable, JsonValidator
    {
        public String id;
        public String title;
        public String policyText;
        public String languageCode;
        public ArrayList<String> optInText;
        public String acceptButtonText;
        public String declineButtonText;
        public bfgGdprDialogConfig config;
        public String instructionText;
        public ArrayList<String> controls;
        public transient Spanned spannedPolicyText;
        /**
         * Starts at INVALID, so a config that was never checked does not report OK.
         */
        public transient int parseResultCode = INVALID;

        // Serialization code
        private void writeObject(@NonNull ObjectOutputStream out) throws IOException
        {
            // readObject must read the fields in exactly this order. Reordering or adding a field
            // needs the same change in both methods.
            out.writeObject(id);
            out.writeObject(title);
            out.writeObject(languageCode);
            out.writeObject(policyText);
            out.writeObject(instructionText);
            out.writeObject(optInText);
            out.writeObject(acceptButtonText);
            out.writeObject(declineButtonText);
            out.writeObject(config);
            out.writeObject(controls);
        }

        // Deserialization code
        private void readObject(@NonNull ObjectInputStream in) throws IOException, ClassNotFoundException
        {
            id = (String) in.readObject();
            title = (String) in.readObject();
            languageCode = (String) in.readObject();
            policyText = (String) in.readObject();
            instructionText = (String) in.readObject();
            //noinspection unchecked
            optInText = (ArrayList<String>) in.readObject();
            acceptButtonText = (String) in.readObject();
            declineButtonText = (String) in.readObject();
            config = (bfgGdprConfig.bfgGdprDialogConfig) in.readObject();
            //noinspection unchecked
            controls = (ArrayList<String>) in.readObject();
            // spannedPolicyText is transient, so it is rebuilt from policyText after
            // deserialization.
            spannedPolicyText = bfgViewUtil.linkifyHtml(policyText,Linkify.WEB_URLS);
        }

        @Override
        public boolean jsonIsValid()
        {
            // Ensure initialized completely
            boolean isValid = !TextUtils.isEmpty(id);
            isValid = isValid && !TextUtils.isEmpty(title);
            isValid = isValid && !TextUtils.isEmpty(policyText);
            isValid = isValid && !TextUtils.isEmpty(acceptButtonText);
            isValid = isValid && !TextUtils.isEmpty(instructionText);
            isValid = isValid && (optInText != null);
            isValid = isValid && (controls != null);
            isValid = isValid && (config != null);
            // Reached only when config is non-null, because && short-circuits.
            isValid = isValid && config.jsonIsValid();
            if (!isValid)
            {
                parseResultCode = UNCONFORMING;
                return false;
            }

            // all of the opt in text should only be strings
            for (String opt : optInText)
            {
                // A null or empty entry rejects the policy.
                if (TextUtils.isEmpty(opt))
                {
                    parseResultCode = UNCONFORMING;
                    return false;
                }
            }

            // An optional policy needs a decline button and controls
            if (config.optional)
            {
                isValid = !TextUtils.isEmpty(declineButtonText);
                // controls is known to be non-null here, after the checks above.
                isValid = isValid && !controls.isEmpty();
                if (!isValid)
                {
                    parseResultCode = UNCONFORMING;
                    return false;
                }

                // At least one of the controls must be a non-empty string
                isValid = false;
                // Set ahead of time. It is overwritten with OK below if a non-empty control is
                // found.
                parseResultCode = UNCONFORMING;
                for (String option : controls)
                {
                    if (!TextUtils.isEmpty(option))
                    {
                        isValid = true;
                        break;
                    }
                }
            }
            else if (!TextUtils.isEmpty(declineButtonText) || !controls.isEmpty())
            {
                // A mandatory policy should not contain any other values
                isValid = false;
                parseResultCode = UNCONFORMING;
            }

            if (isValid)
            {
                parseResultCode = OK;
            }
            else
            {
                parseResultCode = UNCONFORMING;
            }
            return isValid;
        }

        int getLastParseResultCode()
        {
            return parseResultCode;
        }
    }

    /**
     * Represents a portion of the GDPR policy data structure. Only encapsulating this separately for
     * ease of reading.
     */
    @SuppressWarnings("unused")
    @JsonIgnoreProperties(ignoreUnknown = true)
    static class bfgGdprDialogConfig implements Serializable, JsonValidator
    {
        public String userGroup;
        public boolean optional;
        public boolean ageVerification;
        public String placementEvent;
        /**
         * Always OK, because jsonIsValid accepts any content.
         */
        public transient int parseResultCode = OK;

        @Override
        public boolean jsonIsValid()
        {
            // All values here are optional
            return true;
        }

        int getLastParseResultCode()
        {
            return parseResultCode;
        }
    }
}
