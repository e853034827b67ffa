/*
 * A plain dish record, built from one JSON item by fromJson and shown by name through toString;
 * its nutrition list feeds KLWNutritionAdapter.
 */
package com.renbera.modules.kidslivewell.model;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** A dish on a participant's menu with its nutrition facts, in the order the server gives. */
public class KLWDish {

    public String dishName;
    public String description;
    /** name, value pairs */
    public List<String[]> nutrition = new ArrayList<String[]>();

    public static KLWDish fromJson(JSONObject json) throws JSONException {
        KLWDish dish = new KLWDish();
        // A missing dishName throws JSONException, while a missing description becomes an empty
        // string.
        dish.dishName = json.getString("dishName");
        dish.description = json.optString("description");
        JSONObject facts = json.optJSONObject("nutrition");
        if (facts != null) {
            for (Iterator<String> names = facts.keys(); names.hasNext(); ) {
                String name = names.next();
                // Each value is read as text, so a number such as 120 becomes "120".
                dish.nutrition.add(new String[] { name, facts.getString(name) });
            }
        }
        return dish;
    }

    @Override
    public String toString() {
        return dishName;
    }
}
