/*
 * Holds one translated string keyed by a locale code and a property name. The three-argument
 * constructor fills all three fields at once, while the no-argument constructor leaves them null
 * until the setters fill them one by one. Until a field is set, its getter returns null.
 */
package com.ca.usm.soap.axisInterfaces;

/**
 * Object that represent a localized value.
 */
public class LocalizedValue {

    private String localeCode;

    private String propertyName;

    private String translatedText;

    /**
     * Default constructor.
     */
    public LocalizedValue() {
    }

    /**
     * Constructor.
     *
     * @param localeCode
     *            the locale code.
     * @param propertyName
     *            the property name.
     * @param translatedText
     *            the translated text.
     */
    public LocalizedValue(final String localeCode, final String propertyName, final String translatedText) {
        // The arguments come in the order locale code, property name, then text; all three are
        // Strings, so a call with two of them swapped still compiles.
        this.localeCode = localeCode;
        this.propertyName = propertyName;
        this.translatedText = translatedText;
    }

    public void setLocaleCode(final String localeCode) {
        this.localeCode = localeCode;
    }

    public void setPropertyName(final String propertyName) {
        this.propertyName = propertyName;
    }

    public void setTranslatedText(final String translatedText) {
        this.translatedText = translatedText;
    }

    public String getLocaleCode() {
        return localeCode;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public String getTranslatedText() {
        return translatedText;
    }
}
