/*
 * A shipped feed and the id of its module, filled by Gson from metadata.json.
 */
package com.appyet.metadata;

public class MetadataModuleFeed {
    public long ModuleId;
    public String Guid;
    public String Title;
    public String Link;
    public boolean IsAllowDelete;
}
