package com.torrato.ddz

/**
 * Holds values only and adds no logic to BaseModel.
 */
class DirectionalShift(
    val dir: SwipeDirection,
    val steps: Int,
    val startValue: Float,
    val endValue: Float,
    val stepSize: Float
) : BaseModel() {
    /** Callers read the direction under this name. */
    val direction: SwipeDirection get() = dir
}
