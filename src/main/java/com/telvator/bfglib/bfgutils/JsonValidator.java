package com.telvator.bfglib.bfgutils;

/**
 * Implemented by the classes Gson fills from server JSON, to say whether what arrived is usable.
 */
public interface JsonValidator {
    /**
     * Gson fills absent fields with defaults rather than failing, so incomplete data is caught
     * here.
     */
    boolean jsonIsValid();
}
