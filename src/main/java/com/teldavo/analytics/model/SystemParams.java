package com.teldavo.analytics.model;

/**
 * The interface for system levels params
 */
public interface SystemParams
{
    /**
     * @return the Application version.
     */
    String getAppVersion();

    /**
     * @return the country code for the country that the app is in.
     */
    String getCountry();

    /**
     * @return the model description for the device hardware
     */
    String getDeviceHardwareModel();

    /**
     * @return the language, represented by language code followed by country code, i.e. fr-FR for french
     * language and France country. In this form: "[language lowercase]-[country uppercase]". A example
     * would be en-US or en-UK, depending upon how this is implemented.
     */
    String getLanguage();

    /**
     * @return the bundle identifier of the app. Ex. com.facebook.example
     */
    String getPackageName();

    /**
     * @return the screen resolution string, in the form [width]x[height]. Ex. 800x600 or 600x800
     */
    String getScreenResolution();
    
}
