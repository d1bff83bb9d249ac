/*
 * Identifies a layer by name or by index, with the element id to put there; the key that is not
 * given stays null or zero.
 */
package com.fennolor.model;

public class ReplaceParams {
    public String layerName;
    public String elementId;
    public int layerIndex;

    public ReplaceParams(String layerName, String elementId) {
        this.layerName = layerName;
        this.elementId = elementId;
    }

    public ReplaceParams(int layerIndex, String elementId) {
        this.layerIndex = layerIndex;
        this.elementId = elementId;
    }
}
