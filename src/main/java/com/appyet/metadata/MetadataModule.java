/*
 * A module entry of the shipped metadata, filled by Gson from the same-named JSON fields.
 */
package com.appyet.metadata;

public class MetadataModule {
    public long Id;
    public String Guid;
    public String Name;
    public String Type;
    public String Layout;
    public String JsonData;
    public String Image;
}
