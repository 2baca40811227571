/*
 * Only type "retorno" is the school-to-home trip, and every other type counts as home-to-school.
 */
package com.taltetia.core

object SchoolJourney {
    fun color(type: String) = if (type == "retorno") "#8551D8" else "#355CFA"
    fun label(type: String) = if (type == "retorno") "Escola → Casa" else "Casa → Escola"
    fun <T> planned(type: String, home: T, school: T): List<T> =
        if (type == "retorno") listOfNotNull(school, home) else listOfNotNull(home, school)
    /**
     * For "retorno", the next stop is school before boarding and home after; other types reverse
     * this.
     */
    fun <T> nextDestination(type: String, boarded: Boolean, home: T, school: T): T =
        if (if (type == "retorno") !boarded else boarded) school else home
}
