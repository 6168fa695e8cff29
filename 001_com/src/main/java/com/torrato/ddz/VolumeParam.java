/*
 * Immutable wrapper of a single float value as a BaseModel.
 */
package com.torrato.ddz;

public final class VolumeParam extends BaseModel {
    public final float value;

    public VolumeParam(float value) {
        this.value = value;
    }
}
