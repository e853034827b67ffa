package com.renbera.modules.kidslivewell;

/** A screen that belongs to a configured module. */
public interface AMPModule {

    String getModId();

    void setModId(String modId);

}
