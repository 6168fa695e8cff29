/*
 * Declares file-private integer and long constants; being private, they can be referenced only
 * inside this file.
 */
package com.torrato.ddz

private const val WEATHER_SLOT_MIN = 180

private const val MAX_CATCHUP_MIN = 120
private const val MS_PER_GAME_MIN = 500L

private const val MINE_MAX = 150
private const val ANIMAL_MAX = 24

private const val LAST_MINUTE = 1439
