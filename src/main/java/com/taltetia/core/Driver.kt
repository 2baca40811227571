package com.taltetia.core

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.util.Base64
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taltetia.platform.json
import com.taltetia.platform.str
import java.io.ByteArrayOutputStream
import kotlin.math.max
import kotlin.math.roundToInt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/** The active trip's next stop, with the step the driver takes there. */
@Composable
fun ColumnScope.nextStopCard(stop: JSONObject, model: TaltetiaModel) {
    Text("Próxima parada", color = muted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
    StopCardContent(stop, model, model.currentTrip)
}

/**
 * Opens a navigation app at the stop: a geo: link to its coordinates, or to its address when it
 * has none. A toast says so when the stop has neither or no app takes the link.
 */
fun navigate(context: Context, stop: JSONObject) {
    val point = StudentLocations.coordinate(stop)
    val address = str(stop, "address")
    val uri = when {
        // With coordinates, the geo link centres on the point and also queries it, so the map
        // labels it with the stop's name. The name is URI-encoded so spaces or parentheses in it
        // can't break the query.
        point != null -> Uri.parse("geo:${point.first},${point.second}?q=${point.first},${point.second}(${Uri.encode(str(stop, "name"))})")
        // The 0,0 centre with an address query makes the navigation app search for the address
        // text instead of a fixed point.
        address.isNotBlank() -> Uri.parse("geo:0,0?q=${Uri.encode(address)}")
        else -> null
    }
    // A link that no installed app handles makes startActivity throw; runCatching turns that into
    // the second toast instead of a crash.
    val opened = uri != null && runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, uri)) }.isSuccess
    if (!opened) Toast.makeText(
        context,
        if (uri == null) "Esta parada não tem endereço nem coordenadas." else "Nenhum aplicativo de navegação encontrado neste celular.",
        Toast.LENGTH_LONG,
    ).show()
}

/**
 * The photo of one person or vehicle: the current one, or the picked image as a preview until it
 * is saved with model.uploadPhoto.
 */
@Composable
fun PhotoEditor(model: TaltetiaModel, kind: String, id: Int, name: String) {
    val context = LocalContext.current
    // Keyed on kind and id, so a picked but unsaved image is dropped when the editor switches to
    // another person or vehicle.
    var picked by rememberSaveable(kind, id) { mutableStateOf<Uri?>(null) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri -> if (uri != null) picked = uri }
    // The picked image is decoded off the main thread; null while loading or when unreadable.
    val preview by produceState<Bitmap?>(null, picked) {
        value = picked?.let { uri -> withContext(Dispatchers.IO) { loadParentPhoto(context, uri) } }
    }
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(14.dp)) {
        val shown = preview
        if (shown != null) Image(shown.asImageBitmap(), "Nova foto de $name", Modifier.size(72.dp).clip(CircleShape), contentScale = ContentScale.Crop)
        else ParentAvatar(model, kind, json("id" to id, "name" to name, "photo_available" to true), 72)
        Column(Modifier.weight(1f)) {
            TextButton({ launcher.launch("image/*") }, enabled = !model.busy) { Text(if (picked == null) "Escolher foto" else "Trocar foto") }
            val uri = picked
            // Saving needs the preview to have decoded. An image that could not be read shows the
            // old avatar and can't be uploaded.
            if (uri != null) TextButton({ model.uploadPhoto(kind, id, uri) }, enabled = shown != null && !model.busy) { Text("Salvar foto") }
        }
    }
}

/**
 * The image mobile/photos takes: the picture scaled to at most 1024 px on its longer side,
 * compressed as JPEG and Base64-encoded without line breaks.
 */
suspend fun preparePhoto(context: Context, uri: Uri): String = withContext(Dispatchers.IO) {
    // The message is in Portuguese because callers may show it to the user as it is.
    val source = loadParentPhoto(context, uri) ?: throw IllegalArgumentException("Não foi possível ler a imagem escolhida.")
    // Example: a 4000×3000 image gives scale 1024/4000 = 0.256, so it becomes 1024×768. Images
    // already within 1024 px keep scale 1 and are not resized.
    val scale = minOf(1f, 1024f / max(source.width, source.height))
    val scaled = if (scale < 1f) {
        // coerceAtLeast(1) keeps a very thin image valid: a 5000×2 image scales its height to 0.4,
        // which would round to 0.
        Bitmap.createScaledBitmap(source, (source.width * scale).roundToInt().coerceAtLeast(1), (source.height * scale).roundToInt().coerceAtLeast(1), true)
    } else source
    // JPEG at quality 85. Any alpha channel in the source is lost.
    val bytes = ByteArrayOutputStream().use { out -> scaled.compress(Bitmap.CompressFormat.JPEG, 85, out); out.toByteArray() }
    Base64.encodeToString(bytes, Base64.NO_WRAP)
}
