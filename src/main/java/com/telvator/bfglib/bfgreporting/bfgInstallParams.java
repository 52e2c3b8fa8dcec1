package com.telvator.bfglib.bfgreporting;

/**
 * Data of an install event that carries only the standard parameters. Registered with the event
 * queue so that a stored event of this type loads back as this type.
 */
public class bfgInstallParams extends bfgStandardParams {
}
