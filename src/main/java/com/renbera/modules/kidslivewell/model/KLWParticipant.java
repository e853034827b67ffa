package com.renbera.modules.kidslivewell.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;
import java.lang.reflect.Field;

/** A restaurant taking part in Kids LiveWell. A value the server leaves out is null. */
public class KLWParticipant implements Serializable {

    public String client_name;
    public String largeImageLink;
    public String street;
    public String city;
    public String state;
    public String zip;
    public String website;
    public String kidsContent;
    public String client_code;

    /** Reads the keys named as the fields. */
    public static KLWParticipant fromJson(JSONObject json) throws JSONException {
        KLWParticipant participant = new KLWParticipant();
        try {
            for (Field field : KLWParticipant.class.getFields()) {
                field.set(participant, json.isNull(field.getName()) ? null : json.getString(field.getName()));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        return participant;
    }

    @Override
    public String toString() {
        return client_name;
    }
}
