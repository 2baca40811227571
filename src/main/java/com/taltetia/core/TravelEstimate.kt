/*
 * Estimates trip distance and travel time from coordinates in degrees.
 */
package com.taltetia.core

import kotlin.math.PI
import kotlin.math.asin
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Haversine distance with a 6371 km radius; clamping x keeps asin defined under rounding.
 */
object TravelEstimate { fun distanceKm(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double { require(lat1 in -90.0..90.0 && lat2 in -90.0..90.0 && lon1 in -180.0..180.0 && lon2 in -180.0..180.0); val r = 6371; val t = PI / 180; val x = sin((lat2 - lat1) * t / 2).pow(2) + cos(lat1 * t) * cos(lat2 * t) * sin((lon2 - lon1) * t / 2).pow(2); return 2 * r * asin(sqrt(x.coerceIn(0.0, 1.0))) }
  /**
   * Assumes 20 km/h, rounding up with a 1-minute floor: 5 km gives 15.
   */
  fun minutes(km: Double): Int { require(km >= 0 && km.isFinite()); return ceil(km / 20 * 60).toInt().coerceAtLeast(1) } }
