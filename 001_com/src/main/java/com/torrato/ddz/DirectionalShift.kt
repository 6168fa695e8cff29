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
) : BaseModel()
