/*
 * Holds one Module table row as readModule builds it, with moduleId equal to the shipped module
 * id.
 */
package com.appyet.data;

/**
 * A row of the Module table: one destination of the app (a feed list, a forum, explore, media).
 */
public class Module {
    private Long moduleId;
    private String guid;
    private String name;
    private String type;
    /**
     * Apart from isActive, layout is the only stored field DatabaseHelper changes after seeding,
     * through setModuleLayout.
     */
    private String layout;
    private String jsonData;
    private String image;
    /**
     * True only when the stored IsActive is exactly 1; setting a module inactive through
     * setModuleActive lets cleanUp drop its unstarred items.
     */
    private boolean isActive;

    public Long getModuleId() { return moduleId; }
    public void setModuleId(Long moduleId) { this.moduleId = moduleId; }
    public String getGuid() { return guid; }
    public void setGuid(String guid) { this.guid = guid; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getLayout() { return layout; }
    public void setLayout(String layout) { this.layout = layout; }
    public String getJsonData() { return jsonData; }
    public void setJsonData(String jsonData) { this.jsonData = jsonData; }
    public String getImage() { return image; }
    public void setImage(String image) { this.image = image; }
    public boolean getIsActive() { return isActive; }
    public void setIsActive(boolean isActive) { this.isActive = isActive; }
}
