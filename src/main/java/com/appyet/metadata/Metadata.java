package com.appyet.metadata;

import android.content.Context;

import com.google.gson.Gson;

import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;

/**
 * The app's shipped data (assets/metadata.json): settings, theme, modules, their feeds and the
 * queries of FeedQuery modules.
 */
public class Metadata {
    public MetadataSetting MetadataSetting;
    public MetadataTheme MetadataTheme;
    public List<MetadataModule> MetadataModules;
    public List<MetadataModuleFeed> MetadataModuleFeeds;
    public List<MetadataModuleFeedSql> MetadataModuleFeedSqls;

    public static Metadata load(Context context) throws Exception {
        try (Reader reader = new InputStreamReader(context.getAssets().open("metadata.json"), "UTF-8")) {
            return new Gson().fromJson(reader, Metadata.class);
        }
    }
}
