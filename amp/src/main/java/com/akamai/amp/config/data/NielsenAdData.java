package com.akamai.amp.config.data;

/**
 * The Nielsen ad metadata values.
 */
public class NielsenAdData extends GenericData {
}
