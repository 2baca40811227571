/*
 * Provides Compose building blocks for the parent-facing screens: bordered cards, tappable rows,
 * notes, a three-step registration indicator, the brand mark, a drawn landscape and person
 * avatars. ParentPerson places a ParentAvatar, which loads a photo on the IO dispatcher through
 * loadPhotoBitmap. Without a photo it shows a cropped ProposalArtwork in demo mode, or else
 * IllustratedAvatar. ProposalArtwork decodes only a rectangle of a packaged drawable and, for the
 * brand crop that BrandMark's large form uses, clears near-white pixels. rememberPositionFresh
 * re-reads the clock every 30 seconds while the lifecycle is started and passes the trip's
 * location fields to PositionFreshness.
 */
package com.taltetia.core

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.BitmapRegionDecoder
import android.graphics.Rect
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.repeatOnLifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.taltetia.platform.str
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Defaults to false; in this file only RegistrationSteps reads it, where true makes the second
 * step label "E-mail" instead of "Telefone".
 */
val LocalParentDesign = compositionLocalOf { false }
val LocalScreenHeading = compositionLocalOf { false }

/**
 * Draws a full-width surface with 12dp corners and a 1dp border, and stacks the caller's content
 * with 10dp gaps inside 12dp padding; fillMaxWidth is appended after the caller's modifier.
 */
@Composable
fun ParentCard(
    modifier: Modifier = Modifier,
    color: Color = Color.White,
    border: Color = line,
    content: @Composable ColumnScope.() -> Unit,
) {
    Surface(modifier.fillMaxWidth(), RoundedCornerShape(12.dp), color, border = BorderStroke(1.dp, border)) {
        Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp), content = content)
    }
}

/**
 * The whole row is the click target, the trailing chevron is always shown, and with the default
 * empty detail only the label line is drawn.
 */
@Composable
fun ParentRow(icon: ImageVector, label: String, detail: String = "", tint: Color = blue, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Icon(icon, null, Modifier.size(21.dp), tint)
        Column(Modifier.weight(1f)) {
            Text(label, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            if (detail.isNotBlank()) Text(detail, color = muted, fontSize = 11.sp)
        }
        Icon(TaltetiaIcons.chevronRight, null, Modifier.size(17.dp), muted)
    }
}

@Composable
fun ParentAvatar(model: TaltetiaModel, kind: String, item: JSONObject, size: Int = 44) {
    val id = item.optInt("id")
    val name = str(item, "name")
    // Profiles are always treated as having a photo; any other kind needs photo_available set or a
    // non-blank photo_path.
    val hasPhoto = when (kind) {
        "profile" -> true
        else -> item.optBoolean("photo_available") || str(item, "photo_path").isNotBlank()
    }
    // Keying on kind, id and hasPhoto drops the previous bitmap when the person changes, so an old
    // face is not shown while the new one loads; a server_time change alone keeps the current
    // bitmap until the reload completes.
    var bitmap by remember(kind, id, hasPhoto) { mutableStateOf<Bitmap?>(null) }
    // Reload the photo whenever the server time in the snapshot changes.
    LaunchedEffect(kind, id, hasPhoto, str(model.snapshot, "server_time")) {
        // optInt yields 0 for a missing id, so an item without a positive id never loads and falls
        // through to the artwork or initial avatar.
        if (hasPhoto && id > 0) {
            // Decoding runs on the IO dispatcher, and the result is assigned back in the effect's
            // context; a null result puts the avatar back on the fallback branches.
            bitmap = withContext(Dispatchers.IO) { loadPhotoBitmap(kind, id, model) }
        }
    }
    // Copying the delegated state into a local val lets the null check smart-cast it for Image.
    val actual = bitmap
    when {
        actual != null -> Image(
            actual.asImageBitmap(),
            contentDescription = "Foto de $name",
            contentScale = ContentScale.Crop,
            modifier = Modifier.size(size.dp).clip(CircleShape),
        )
        // Packaged example artwork is shown only in demo mode.
        model.snapshot.optBoolean("demo_mode") && name.isNotBlank() -> {
            // Students pick by list position: the student at index 1 gets "boy", and every other
            // position, including -1 when not found, gets "girl"; a relationship containing "avô"
            // in any case gives "grandfather".
            val region = when (kind) {
                "student" -> if (model.students.indexOfFirst { student -> student.optInt("id") == id } == 1) "boy" else "girl"
                "driver" -> "driver"
                "receiver" -> if (str(item, "relationship").contains("avô", ignoreCase = true)) "grandfather" else "mother"
                else -> "mother"
            }
            ProposalArtwork(
                region,
                Modifier
                    .size(size.dp)
                    .clip(CircleShape),
            )
        }
        else -> IllustratedAvatar(name, size, child = kind == "student")
    }
}

@Composable
fun ProposalArtwork(region: String, modifier: Modifier = Modifier) {
    /*
     * Crops a fixed region out of one of the packaged proposal images.
     */
    val resources = LocalContext.current.resources
    // Keyed only on region, so each region string decodes once per call site and recompositions
    // reuse the cropped bitmap.
    val bitmap: ImageBitmap = remember(region) {
        // "brand" reads the brand image, "mother" and "grandfather" the account image, and every
        // other value, including unknown ones, the access image.
        val source = when (region) {
            "brand" -> R.drawable.parent_proposal_brand
            "mother", "grandfather" -> R.drawable.parent_proposal_account
            else -> R.drawable.parent_proposal_access
        }
        // Rect takes left, top, right, bottom in source pixels, e.g. "mother" is a 38 by 38 square
        // and "girl" 56 by 56; unknown regions reuse the "girl" rectangle.
        val rect = when (region) {
            "mother" -> Rect(291, 188, 329, 226)
            "grandfather" -> Rect(291, 259, 329, 297)
            "driver" -> Rect(290, 997, 330, 1037)
            "girl" -> Rect(540, 700, 596, 756)
            "boy" -> Rect(540, 775, 596, 831)
            "family" -> Rect(25, 375, 251, 525)
            "brand" -> Rect(180, 52, 780, 430)
            else -> Rect(540, 700, 596, 756)
        }
        // use closes the raw stream once the crop is decoded, and also when decoding throws.
        resources.openRawResource(source).use { stream ->
            val decoder = BitmapRegionDecoder.newInstance(stream, false)!!
            // The finally block recycles the region decoder whether or not decodeRegion succeeds;
            // the returned bitmaps are separate objects and stay usable.
            try {
                val decoded = decoder.decodeRegion(rect, BitmapFactory.Options())!!
                if (region == "brand") {
                    // Turn near-white background pixels transparent.
                    val transparent = decoded.copy(Bitmap.Config.ARGB_8888, true)
                    // One int per pixel, read with a stride equal to the width so rows are packed
                    // back to back.
                    val pixels = IntArray(transparent.width * transparent.height)
                    transparent.getPixels(pixels, 0, transparent.width, 0, 0, transparent.width, transparent.height)
                    for (index in pixels.indices) {
                        val pixel = pixels[index]
                        // The smallest of the three channels decides: (240, 235, 231) has floor
                        // 231 and is cleared, while (250, 250, 200) has floor 200 and stays
                        // opaque.
                        val channelFloor = minOf(
                            android.graphics.Color.red(pixel),
                            android.graphics.Color.green(pixel),
                            android.graphics.Color.blue(pixel),
                        )
                        // Writing 0 zeroes alpha as well as colour, so the pixel becomes fully
                        // transparent.
                        if (channelFloor > 230) pixels[index] = 0
                    }
                    transparent.setPixels(
                        pixels,
                        0,
                        transparent.width,
                        0,
                        0,
                        transparent.width,
                        transparent.height,
                    )
                    // Only the edited copy is returned, so the decoded original is released here.
                    decoded.recycle()
                    transparent.asImageBitmap()
                } else {
                    decoded.asImageBitmap()
                }
            } finally {
                decoder.recycle()
            }
        }
    }
    // Crop fills whatever size the caller's modifier gives and trims the overflow.
    Image(
        bitmap,
        contentDescription = null,
        contentScale = ContentScale.Crop,
        modifier = modifier,
    )
}

@Composable
fun IllustratedAvatar(name: String, size: Int = 44, child: Boolean = false) {
    // Always shows the initial avatar; child is not used.
    Avatar(name, size)
}

@Composable
fun ParentPerson(
    model: TaltetiaModel,
    kind: String,
    item: JSONObject,
    detail: String,
    onClick: (() -> Unit)? = null,
    avatarSize: Int = 48,
    trailing: @Composable (() -> Unit)? = null,
) {
    // The clickable modifier is added only when onClick is present, so rows without a handler take
    // no touches.
    Row(
        Modifier.fillMaxWidth().then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(11.dp),
    ) {
        ParentAvatar(model, kind, item, avatarSize)
        Column(Modifier.weight(1f)) {
            Text(str(item, "name"), fontSize = 15.sp, fontWeight = FontWeight.Bold)
            if (detail.isNotBlank()) Text(detail, color = muted, fontSize = 12.sp, lineHeight = 18.sp)
        }
        // A trailing slot takes priority; otherwise the chevron appears only for clickable rows,
        // and with neither nothing is drawn.
        if (trailing != null) trailing() else if (onClick != null) Icon(TaltetiaIcons.chevronRight, null, Modifier.size(17.dp), muted)
    }
}

@Composable
fun ParentNote(text: String, warning: Boolean = false, icon: ImageVector = TaltetiaIcons.info) {
    Row(
        Modifier.fillMaxWidth().background(if (warning) softYellow else softBlue, RoundedCornerShape(8.dp)).padding(12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(9.dp),
    ) {
        // Warning notes switch the background, icon tint and text colour together.
        Icon(icon, null, Modifier.size(19.dp), if (warning) Color(0xFFB2700A) else blue)
        Text(text, color = if (warning) Color(0xFF805900) else muted, fontSize = 11.sp, lineHeight = 16.sp)
    }
}

@Composable
fun RegistrationSteps(active: Int) {
    Row(Modifier.fillMaxWidth().padding(vertical = 10.dp), verticalAlignment = Alignment.Top) {
        // Three fixed steps indexed 0 to 2; active is compared to each index.
        listOf("Dados", if (LocalParentDesign.current) "E-mail" else "Telefone", "Concluir").forEachIndexed { index, label ->
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.CenterHorizontally) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The first step's left connector and the last step's right connector are
                    // transparent, so lines run only between circles.
                    HorizontalDivider(Modifier.weight(1f), color = if (index == 0) Color.Transparent else line)
                    // For active = 1, step 1 shows a blue "✓", step 2 a blue "2" and step 3 a grey
                    // "3"; only the label at the active index turns navy.
                    Box(
                        Modifier.size(30.dp).background(if (index <= active) blue else Color(0xFFEDF0F6), CircleShape),
                        contentAlignment = Alignment.Center,
                    ) { Text(if (index < active) "✓" else "${index + 1}", color = if (index <= active) Color.White else muted, fontSize = 12.sp) }
                    HorizontalDivider(Modifier.weight(1f), color = if (index == 2) Color.Transparent else line)
                }
                Spacer(Modifier.height(7.dp))
                Text(label, fontSize = 11.sp, color = if (index == active) navy else muted)
            }
        }
    }
}

@Composable
fun BrandMark(large: Boolean = false, hero: Boolean = false) {
    // The large form draws the cropped brand artwork at 210 by 132dp, or 240 by 151dp for hero;
    // otherwise a small mark and the word are drawn in Nunito Black.
    if (large) ProposalArtwork(
        "brand",
        Modifier.size(width = if (hero) 240.dp else 210.dp, height = if (hero) 151.dp else 132.dp),
    )
    else Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
        Image(painterResource(R.drawable.ic_taltetia_mark), null, Modifier.size(width = 31.dp, height = 22.dp))
        val nunito = FontFamily(Font(R.font.nunito, FontWeight.Black))
        Text("taltetia", color = navy, fontSize = 27.sp, fontWeight = FontWeight.Black, fontFamily = nunito, letterSpacing = (-1.2).sp)
    }
}

@Composable
fun SchoolLandscape(modifier: Modifier = Modifier) {
    // Every coordinate is a fraction of the canvas width or height, so the scene stretches with
    // width at a fixed 180dp height; later draws paint over earlier ones.
    Canvas(modifier.fillMaxWidth().height(180.dp)) {
        val w = size.width
        val h = size.height
        drawCircle(Color(0xFFFFF4D3), h * 0.63f, Offset(w * 0.10f, h * 0.68f))
        drawCircle(Color(0xFFFFF0BC), h * 0.43f, Offset(w * 0.93f, h * 0.55f))
        // Ten bars start at x = item × 0.11w, so item 9 sits at 0.99w; heights cycle through
        // 0.18h, 0.235h and 0.29h, and each bar ends at 0.76h.
        repeat(10) { item ->
            val x = w * (item * 0.11f)
            val top = h * (0.18f + (item % 3) * 0.055f)
            drawRect(Color(0xFFFFF2D4), Offset(x, h * 0.76f - top), Size(w * 0.075f, top))
        }
        // The oval starts at -0.10w and is 1.3w wide, so it runs past both edges.
        drawOval(Color(0xFFFFE9A7), Offset(-w * 0.10f, h * 0.78f), Size(w * 1.3f, h * 0.46f))
        drawTree(w * 0.08f, h * 0.79f, h * 0.55f, Color(0xFF7AB456))
        drawTree(w * 0.19f, h * 0.82f, h * 0.33f, Color(0xFF4A943C))
        drawTree(w * 0.86f, h * 0.78f, h * 0.48f, Color(0xFF7AB456))
        drawTree(w * 0.96f, h * 0.79f, h * 0.63f, yellow)
        drawTree(w * 0.30f, h * 0.86f, h * 0.31f, Color(0xFF307BA3))

        // The rounded body's origin and size anchor the windows, stripe and wheels drawn below.
        val x = w * 0.37f; val y = h * 0.60f; val bw = w * 0.38f; val bh = h * 0.29f
        drawRoundRect(yellow, Offset(x, y), Size(bw, bh), cornerRadius = CornerRadius(h * 0.045f))
        drawRoundRect(yellow, Offset(x + bw * 0.75f, y + bh * 0.25f), Size(bw * 0.31f, bh * 0.75f), cornerRadius = CornerRadius(h * 0.04f))
        // Windows start at 0.07, 0.27, 0.47 and 0.67 of the body width and are 0.145 wide, leaving
        // 0.055 gaps.
        repeat(4) { item ->
            val windowLeft = x + bw * (0.07f + item * 0.20f)
            drawRoundRect(navy, Offset(windowLeft, y + bh * 0.12f), Size(bw * 0.145f, bh * 0.43f), cornerRadius = CornerRadius(h * 0.015f))
        }
        drawRoundRect(navy, Offset(x + bw * 0.81f, y + bh * 0.35f), Size(bw * 0.16f, bh * 0.25f), cornerRadius = CornerRadius(h * 0.014f))
        drawRect(navy, Offset(x, y + bh * 0.70f), Size(bw * 1.01f, bh * 0.06f))

        // The wheels are centred on the body's bottom edge, so half of each hangs below it; the
        // smaller light circles drawn after them form the hubs.
        drawCircle(navy, bh * 0.20f, Offset(x + bw * 0.20f, y + bh))
        drawCircle(navy, bh * 0.20f, Offset(x + bw * 0.86f, y + bh))
        drawCircle(Color(0xFFD8E3EB), bh * 0.08f, Offset(x + bw * 0.20f, y + bh))
        drawCircle(Color(0xFFD8E3EB), bh * 0.08f, Offset(x + bw * 0.86f, y + bh))
    }
}

// Draws a rounded tree crown with a trunk and one branch.
private fun DrawScope.drawTree(x: Float, y: Float, height: Float, color: Color) {
    // The crown body spans from y - height down to y, and the trunk extends 18% of the height
    // below the base point.
    drawRoundRect(color, Offset(x - height * 0.25f, y - height), Size(height * 0.5f, height), cornerRadius = CornerRadius(height * 0.23f))
    // Two offset circles on either side of the base make the crown lobed.
    drawCircle(color, height * 0.30f, Offset(x - height * 0.18f, y - height * 0.51f))
    drawCircle(color, height * 0.31f, Offset(x + height * 0.18f, y - height * 0.43f))
    // The trunk runs from 0.52 of the height above the base to 0.18 below it, and the branch
    // slants up-left from 0.28 above the base.
    drawLine(navy, Offset(x, y - height * 0.52f), Offset(x, y + height * 0.18f), strokeWidth = height * 0.04f)
    drawLine(navy, Offset(x, y - height * 0.28f), Offset(x - height * 0.2f, y - height * 0.43f), strokeWidth = height * 0.035f)
}


@Composable
fun rememberPositionFresh(trip: JSONObject): Boolean {
    val lifecycleOwner = LocalLifecycleOwner.current
    var now by remember { mutableStateOf(Instant.now()) }
    // repeatOnLifecycle cancels the ticking loop when the owner drops below STARTED and restarts
    // it on return, so the clock is refreshed only while visible.
    LaunchedEffect(lifecycleOwner) {
        lifecycleOwner.lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            while (true) {
                // Updating now forces a recomposition, so freshness is re-evaluated at least every
                // 30 seconds without new trip data.
                now = Instant.now()
                delay(30_000)
            }
        }
    }
    // A trip without a location object reports not fresh; the ticker above still runs in that
    // case.
    val location = trip.optJSONObject("location") ?: return false
    return PositionFreshness.isFresh(
        str(location, "captured_at"),
        location.optBoolean("stale"),
        now,
    )
}
