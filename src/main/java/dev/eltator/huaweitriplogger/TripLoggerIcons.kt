/*
 * Defines three-plus-one outline icons (home, trips, settings, help) as Compose vector images on a
 * 24×24 viewport. Each icon is built once when the object is first used and is then shared as a
 * property. Every path is stroked 1.8 units wide with no fill, so only outlines are drawn.
 */
package dev.eltator.huaweitriplogger

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.unit.dp

object TripLoggerIcons {
    val Home: ImageVector = ImageVector.Builder(
        name = "TripLoggerHome",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f
    ).apply {
        // The path sets only a stroke and no fill, so the open segments below draw as lines and
        // are not filled in as shapes.
        path(
            stroke = androidx.compose.ui.graphics.SolidColor(Color.Black),
            strokeLineWidth = 1.8f
        ) {
            // Roof
            moveTo(3f, 11f)
            lineTo(12f, 3.5f)
            lineTo(21f, 11f)

            // Walls
            moveTo(5.5f, 9.5f)
            // Each moveTo starts a new subpath, so the walls and the door below are separate open
            // strokes inside the one path.
            lineTo(5.5f, 20f)
            lineTo(18.5f, 20f)
            lineTo(18.5f, 9.5f)

            // Door
            moveTo(9.5f, 20f)
            lineTo(9.5f, 14f)
            lineTo(14.5f, 14f)
            lineTo(14.5f, 20f)
        }
    }.build()

    val Trips: ImageVector = ImageVector.Builder(
        name = "TripLoggerTrips",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f
    ).apply {
        path(
            stroke = androidx.compose.ui.graphics.SolidColor(Color.Black),
            strokeLineWidth = 1.8f
        ) {
            // Route line
            moveTo(5f, 19f)
            // Two cubic curves chain from the start (5,19) through (10,10) to the tip (18,5), and
            // the second curve starts where the first one ends.
            curveTo(7f, 15f, 6f, 11f, 10f, 10f)
            curveTo(14f, 9f, 13f, 5f, 18f, 5f)

            // Arrow head
            moveTo(18f, 5f)
            lineTo(15.5f, 3f)
            moveTo(18f, 5f)
            lineTo(16f, 7.5f)

            // Start point
            moveTo(5f, 19f)
            lineTo(7f, 19f)
        }
    }.build()

    val Settings: ImageVector = ImageVector.Builder(
        name = "TripLoggerSettings",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f
    ).apply {
        path(
            stroke = androidx.compose.ui.graphics.SolidColor(Color.Black),
            strokeLineWidth = 1.8f
        ) {
            // Gear outer
            moveTo(12f, 3f)
            lineTo(13.2f, 5.4f)
            curveTo(14f, 5.6f, 14.7f, 5.9f, 15.4f, 6.3f)
            lineTo(18f, 5.5f)
            lineTo(19.5f, 8f)
            lineTo(17.7f, 10f)
            curveTo(17.9f, 10.7f, 18f, 11.3f, 18f, 12f)
            curveTo(18f, 12.7f, 17.9f, 13.3f, 17.7f, 14f)
            lineTo(19.5f, 16f)
            lineTo(18f, 18.5f)
            lineTo(15.4f, 17.7f)
            curveTo(14.7f, 18.1f, 14f, 18.4f, 13.2f, 18.6f)
            lineTo(12f, 21f)
            lineTo(9f, 21f)
            lineTo(7.8f, 18.6f)
            curveTo(7f, 18.4f, 6.3f, 18.1f, 5.6f, 17.7f)
            lineTo(3f, 18.5f)
            lineTo(1.5f, 16f)
            lineTo(3.3f, 14f)
            curveTo(3.1f, 13.3f, 3f, 12.7f, 3f, 12f)
            curveTo(3f, 11.3f, 3.1f, 10.7f, 3.3f, 10f)
            lineTo(1.5f, 8f)
            lineTo(3f, 5.5f)
            lineTo(5.6f, 6.3f)
            curveTo(6.3f, 5.9f, 7f, 5.6f, 7.8f, 5.4f)
            lineTo(9f, 3f)
            close()

            // Center hole
            moveTo(10.5f, 9f)
            curveTo(12.2f, 9f, 13.5f, 10.3f, 13.5f, 12f)
            curveTo(13.5f, 13.7f, 12.2f, 15f, 10.5f, 15f)
            curveTo(8.8f, 15f, 7.5f, 13.7f, 7.5f, 12f)
            curveTo(7.5f, 10.3f, 8.8f, 9f, 10.5f, 9f)
            close()
        }
    }.build()

    val Help: ImageVector = ImageVector.Builder(
        name = "TripLoggerHelp",
        defaultWidth = 24.dp,
        defaultHeight = 24.dp,
        viewportWidth = 24f,
        viewportHeight = 24f
    ).apply {
        path(
            stroke = androidx.compose.ui.graphics.SolidColor(Color.Black),
            strokeLineWidth = 1.8f
        ) {
            // Circle
            moveTo(12f, 3f)
            // Four cubic quarter-arcs trace a circle of radius 9 round the centre (12,12).
            curveTo(7f, 3f, 3f, 7f, 3f, 12f)
            curveTo(3f, 17f, 7f, 21f, 12f, 21f)
            curveTo(17f, 21f, 21f, 17f, 21f, 12f)
            curveTo(21f, 7f, 17f, 3f, 12f, 3f)
            close()

            // Question mark
            moveTo(9.5f, 9f)
            curveTo(9.8f, 7.7f, 10.8f, 7f, 12.2f, 7f)
            curveTo(14f, 7f, 15f, 8f, 15f, 9.4f)
            curveTo(15f, 10.5f, 14.4f, 11.1f, 13.4f, 11.8f)
            curveTo(12.4f, 12.5f, 12f, 13.1f, 12f, 14f)

            // Dot
            moveTo(12f, 17f)
            // This 0.1-unit segment is drawn with the 1.8 stroke width, so it shows as a dot below
            // the question mark.
            lineTo(12f, 17.1f)
        }
    }.build()
}
