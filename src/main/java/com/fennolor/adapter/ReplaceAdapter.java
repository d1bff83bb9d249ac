/*
 * Turns the "extra" object of a tail template's JSON into lists of layer replacements grouped by
 * kind, images and texts. parseReplaceParams reads each of the two arrays through
 * parseReplaceList, which keeps only entries that have both "key" and "value", and for images only
 * paths ending in .png or .jpg. A kind whose array is JSON null or empty is left out of the map.
 */
package com.fennolor.adapter;

import com.fennolor.model.ReplaceParams;
import com.fennolor.utils.Constants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReplaceAdapter {

    /**
     * pag动效替换参数解析
     */
    public static Map<Constants.REPLACE_TYPE, List<ReplaceParams>> parseReplaceParams(JSONObject jsonObject) throws JSONException {
        // getJSONObject throws JSONException when "extra" is absent or not an object, so
        // TailAdapter checks has("extra") before calling.
        JSONObject extraJson = jsonObject.getJSONObject("extra");
        Map<Constants.REPLACE_TYPE, List<ReplaceParams>> replaceMap = new HashMap<>();
        if(extraJson.has("images")) {
            List<ReplaceParams> imageList = parseReplaceList(extraJson, "images");
            // Null means the array was JSON null or empty; an array whose entries were all
            // filtered out still gives an empty list, and that list is stored.
            if(imageList != null) {
                replaceMap.put(Constants.REPLACE_TYPE.IMAGE, imageList);
            }
        }
        if(extraJson.has("texts")) {
            List<ReplaceParams> textList = parseReplaceList(extraJson, "texts");
            if(textList != null) {
                replaceMap.put(Constants.REPLACE_TYPE.TEXT, textList);
            }
        }
        return replaceMap;
    }

    public static List<ReplaceParams> parseReplaceList(JSONObject extraJson, String type) throws JSONException {
        List<ReplaceParams> replaceList = new ArrayList<>();
        // In org.json, isNull is true both for a missing key and for an explicit JSON null.
        if(extraJson.isNull(type)) {
            return null;
        }

        JSONArray jsonArray = extraJson.getJSONArray(type);
        if(jsonArray.length() < 1) {
            return null;
        }

        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject json = (JSONObject) jsonArray.get(i);
            if(json.has("key") && json.has("value")) {
                String elementId = json.getString("value");
                // The check lowercases first, so "logo.PNG" is kept while "logo.webp" is skipped.
                if(type.equals("images") && !checkResourceType(elementId)) {
                    continue;
                }
                // getInt throws if "key" is not numeric, which aborts the whole parse rather than
                // skipping the entry.
                replaceList.add(new ReplaceParams(json.getInt("key"), elementId));
            }
        }
        return replaceList;
    }


    private static boolean checkResourceType(String path) {
        String lowPath = path.toLowerCase();
        return lowPath.endsWith(".png") || lowPath.endsWith(".jpg");
    }

}
