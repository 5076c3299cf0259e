package com.akamai.amp.analytics.comscorestreamsense;

/**
 * The user's consent for Comscore measurement, sent as the "cs_ucfr" label: "1" when given,
 * "0" when refused and empty while the user has not chosen.
 */
public enum UserConsent {
    NO_ACTION(""),
    GRANTED("1"),
    DENIED("0");

    private final String value;

    UserConsent(String value) {
        this.value = value;
    }

    /**
     * @return the value of the "cs_ucfr" label
     */
    public String getValue() {
        return value;
    }
}
