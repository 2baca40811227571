/*
 * Builds a fixed set of Compose ImageVector icons from SVG-style path strings on a 24 by 24
 * viewport, exposed as properties of a singleton. Every icon is 24 dp square with a matching
 * viewport, so one path unit maps to one dp. Two private builders differ only in paint: icon
 * strokes the path in black with round caps and joins, while filled paints its interior black with
 * no stroke.
 */
package com.taltetia.core

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.PathParser
import androidx.compose.ui.unit.dp

/**
 * Properties are initialized when the object is first accessed, so each path string is parsed once
 * and the same ImageVector instance is returned on every later read.
 */
object TaltetiaIcons {
    // Ícone de contorno: traço preto de 1.8 com pontas e junções arredondadas.
    private fun icon(name: String, data: String): ImageVector =
        ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).addPath(PathParser().parsePathString(data).toNodes(), stroke = SolidColor(Color.Black), strokeLineWidth = 1.8f, strokeLineCap = StrokeCap.Round, strokeLineJoin = StrokeJoin.Round).build()

    // Ícone sólido: path preenchido de preto, sem traço.
    private fun filled(name: String, data: String): ImageVector =
        ImageVector.Builder(name, 24.dp, 24.dp, 24f, 24f).addPath(PathParser().parsePathString(data).toNodes(), fill = SolidColor(Color.Black)).build()

    /**
     * Solid counterpart of the outlined home further down; the path ends with Z so the filled
     * builder paints a closed region.
     */
    val homeFilled: ImageVector =
        filled("HomeFilled", "M12,2L2,11H5V22H10V15H14V22H19V11H22Z")

    /**
     * The head is a full circle of radius 4 centered at (12,6), drawn as two half arcs because a
     * single arc whose start and end coincide draws nothing.
     */
    val personFilled: ImageVector =
        filled("PersonFilled", "M12,2A4,4 0,1 1,12 10A4,4 0,1 1,12 2M4,22V18C4,11 20,11 20,18V22Z")

    /**
     * Each segment is one unit long; with the 1.8 stroke and round caps it renders as a dot about
     * 1.8 wide and 2.8 tall, giving three stacked dots.
     */
    val more: ImageVector = icon("More", "M12,4V5M12,11V12M12,18V19")
    /**
     * Circle of radius 7 around (10,10) followed by a separate straight handle from (15,15) to
     * (22,22).
     */
    val search: ImageVector = icon("Search", "M10,3A7,7 0,1 1,10 17A7,7 0,1 1,10 3M15,15L22,22")
    val add: ImageVector = icon("Add", "M12,4V20M4,12H20")
    val edit: ImageVector = icon("Edit", "M4,16L16,4L20,8L8,20H4ZM14,6L18,10")
    val flag: ImageVector = icon("Flag", "M5,22V3Q10,1 14,4Q18,7 21,4V15Q17,18 13,15Q9,12 5,14")
    val share: ImageVector = icon("Share", "M12,16V2M7,7L12,2L17,7M5,10H3V22H21V10H19")
    val receipt: ImageVector = icon("Receipt", "M6,2H15L20,7V22H4V2ZM14,2V8H20M8,12H16M8,16H16")
    val accessibility: ImageVector = icon("Accessibility", "M12,3A2,2 0,1 1,12 7A2,2 0,1 1,12 3M4,9H20M12,9V15M12,15L7,22M12,15L17,22")
    val logout: ImageVector = icon("Logout", "M10,3H4V21H10M11,12H22M17,7L22,12L17,17")

    val database: ImageVector = icon("Database", "M3,5C3,0 21,0 21,5C21,10 3,10 3,5V19C3,24 21,24 21,19V5M3,12C3,17 21,17 21,12")
    val lock: ImageVector = icon("Lock", "M6,10H18V21H6ZM8,10V7Q8,1 12,3Q16,3 16,7V10M12,14V17")
    val mail: ImageVector = icon("Mail", "M3,5H21V19H3ZM3,6L12,13L21,6")
    val pin: ImageVector = icon("Pin", "M20,10C20,16 12,22 12,22S4,16 4,10A8,8 0,1 1,20 10ZM12,7A3,3 0,1 1,12 13A3,3 0,1 1,12 7")
    val school: ImageVector = icon("School", "M2,8L12,3L22,8L12,13ZM6,11V18Q12,23 18,18V11M22,8V16")
    val shield: ImageVector = icon("Shield", "M12,2L21,6V12Q21,19 12,23Q3,19 3,12V6ZM7,12L11,16L17,9")

    val check: ImageVector = icon("Check", "M4,12L9,17L21,5")
    val crown: ImageVector = icon("Crown", "M3,6L8,11L12,3L16,11L21,6L19,20H5Z")
    val tune: ImageVector = icon("Tune", "M4,5H20M4,12H20M4,19H20M8,2V8M16,9V15M10,16V22")
    val photo: ImageVector = icon("Photo", "M3,6H8L10,3H15L17,6H21V21H3ZM12,9A4,4 0,1 1,12 17A4,4 0,1 1,12 9")
    val directionsBus: ImageVector = icon("DirectionsBus", "M6,3H18Q20,3 20,5V18H4V5Q4,3 6,3ZM4,12H20M8,3V12M16,3V12M7,15H8M16,15H17M6,18V21M18,18V21")
    val calendarMonth: ImageVector = icon("CalendarMonth", "M5,5H19V21H5ZM8,3V7M16,3V7M5,10H19M8,14H9M12,14H13M16,14H17M8,18H9M12,18H13")
    val chevronRight: ImageVector = icon("ChevronRight", "M9,5L16,12L9,19")
    val expandMore: ImageVector = icon("ExpandMore", "M5,9L12,16L19,9")
    /**
     * Shares the radius 9 circle around (12,12) with schedule below; the half-unit segment at y 7
     * turns into a round dot under the 1.8 stroke.
     */
    val info: ImageVector = icon("Info", "M12,3A9,9 0,1 1,12 21A9,9 0,1 1,12 3M12,11V17M12,7V7.5")
    val schedule: ImageVector = icon("Schedule", "M12,3A9,9 0,1 1,12 21A9,9 0,1 1,12 3M12,6V12L16,15")
    /**
     * The quadratic control points at y -1 and 25 lie outside the viewport, but each curve peaks
     * halfway between endpoint and control point, at y 5.5 and 18.5.
     */
    val visibility: ImageVector = icon("Visibility", "M2,12Q12,-1 22,12Q12,25 2,12ZM12,8A4,4 0,1 1,12 16A4,4 0,1 1,12 8")
    /**
     * Reuses the visibility outline unchanged and adds the corner-to-corner diagonal from (3,3) to
     * (21,21).
     */
    val visibilityOff: ImageVector = icon("VisibilityOff", "M2,12Q12,-1 22,12Q12,25 2,12ZM3,3L21,21")
    val arrowDownward: ImageVector = icon("ArrowDownward", "M12,3V21M5,14L12,21L19,14")
    val arrowUpward: ImageVector = icon("ArrowUpward", "M12,21V3M5,10L12,3L19,10")
    val deleteOutline: ImageVector = icon("DeleteOutline", "M4,6H20M9,3H15M6,6L7,21H17L18,6M10,10V17M14,10V17")
    val arrowBack: ImageVector = icon("ArrowBack", "M21,12H3M10,5L3,12L10,19")
    val business: ImageVector = icon("Business", "M5,21V3H19V21M3,21H21M9,7H10M14,7H15M9,11H10M14,11H15M10,21V16H14V21")
    val close: ImageVector = icon("Close", "M5,5L19,19M19,5L5,19")
    val groups: ImageVector = icon("Groups", "M9,3A3,3 0,1 1,9 9A3,3 0,1 1,9 3M2,21V17Q9,9 16,17V21M17,4Q23,7 17,10M18,14Q22,15 22,19V21")
    val home: ImageVector = icon("Home", "M2,11L12,3L22,11M5,9V21H10V15H14V21H19V9")
    val map: ImageVector = icon("Map", "M3,5L9,3L15,6L21,4V20L15,22L9,19L3,21ZM9,3V19M15,6V22")
    val notifications: ImageVector = icon("Notifications", "M6,17H18L17,14V9Q17,3 12,3Q7,3 7,9V14ZM10,21H14M12,1V3")
    val person: ImageVector = icon("Person", "M12,3A4,4 0,1 1,12 11A4,4 0,1 1,12 3M4,21V18Q12,10 20,18V21")
    val refresh: ImageVector = icon("Refresh", "M20,8Q17,2 10,4Q1,7 5,16Q10,25 19,18M20,3V9H14")
    val call: ImageVector = icon("Call", "M6,3L3,6Q5,18 18,21L21,18L16,14L13,16Q8,13 8,10L10,8Z")
}
