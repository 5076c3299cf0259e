package com.akamai.amp.config.data;

/**
 * The Nielsen application configuration (appid, channelName...) values.
 */
public class NielsenAppData extends GenericData {
}
