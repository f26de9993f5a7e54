/*
 * The shipped theme's dark flag and its colours as strings, filled by Gson from metadata.json.
 */
package com.appyet.metadata;

public class MetadataTheme {
    public boolean IsDark;
    public String ActionBarBgColor;
    public String FloatActionButtonBgColor;
    public String PrimaryColor;
    public String BadgeBgColor;
    public String BadgeTextColor;
}
