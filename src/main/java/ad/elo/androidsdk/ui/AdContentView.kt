/*
 * Draws a loaded ad in Compose, either as a one-row strip or as a card, styled by EloAdStyle with
 * readable defaults for every unset field. The root tracks render and impression, records where
 * each tappable part lies, and turns a tap into a tap report and, outside the tap inset, a click
 * with a browser open. The next ON_RESUME of the host lifecycle reports the browser close.
 */
package ad.elo.androidsdk.ui

import ad.elo.androidsdk.Elo
import ad.elo.androidsdk.EloAd
import ad.elo.androidsdk.EloAdChrome
import ad.elo.androidsdk.EloAdDescriptionOverflow
import ad.elo.androidsdk.EloAdDisclosure
import ad.elo.androidsdk.EloAdStyle
import ad.elo.androidsdk.internal.AdFormat
import ad.elo.androidsdk.internal.CtaVariant
import ad.elo.androidsdk.internal.ui.AdTap
import ad.elo.androidsdk.internal.ui.AdTapRegion
import ad.elo.androidsdk.internal.ui.AdTapRegions
import ad.elo.androidsdk.internal.ui.AdTapReporter
import ad.elo.androidsdk.internal.ui.adImpressionTracking
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.PointerInputScope
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Defaults for the EloAdStyle fields that are left unset.
private val DefaultCardBackground = Color.White
private val DefaultTitleColor = Color(0xFF1A1A1A)
private val DefaultDescriptionColor = Color(0xFF555555)
private val DefaultBadgeColor = Color(0xFF888888)
private val DefaultCtaBackground = Color(0xFF1565C0)
private val DefaultCtaForeground = Color.White
private val DefaultBorderColor = Color(0xFFDDDDDD)
private val DefaultBorderWidth = 1.dp
private val DefaultCornerRadius = 12.dp

/** Inner padding of the standard chrome. */
private val ChromePadding = 10.dp
private val CardImageSize = 72.dp
private const val IMAGE_TIMEOUT_MS = 10_000

/** Light grey of image placeholders and loading bars. */
internal val AdPlaceholderColor = Color(0xFFE8E8E8)

/**
 * Card chrome from [style]: corner clip, background, border and inner padding. [EloAdChrome.Bare]
 * draws none of it. A border width of zero or less draws no border.
 */
internal fun Modifier.adChrome(style: EloAdStyle): Modifier {
    if (style.chrome == EloAdChrome.Bare) return this
    val shape = RoundedCornerShape(style.cornerRadius ?: DefaultCornerRadius)
    val borderWidth = style.borderWidth ?: DefaultBorderWidth
    // Compose draws a zero-width border as a hairline, so it is left out instead.
    val border = if (borderWidth > 0.dp) {
        Modifier.border(borderWidth, style.borderColor ?: DefaultBorderColor, shape)
    } else {
        Modifier
    }
    return clip(shape)
        .background(style.cardBackground ?: DefaultCardBackground)
        .then(border)
        .padding(ChromePadding)
}

/**
 * Draws [ad] in the [format] layout with [style] and the [sponsoredLabel] badge, and handles its
 * impression, taps, click and browser tracking.
 */
@Composable
internal fun AdContentView(
    ad: EloAd,
    format: AdFormat,
    style: EloAdStyle,
    sponsoredLabel: EloAdDisclosure,
    modifier: Modifier = Modifier,
) {
    // The tap handler is keyed on the ad id only, so it reads the latest ad and context.
    val currentAd by rememberUpdatedState(ad)
    val currentContext by rememberUpdatedState(LocalContext.current)
    val regions = remember(ad.id) { AdTapRegions() }
    val image = rememberAdImage(ad.imageUrl)
    TrackBrowserClose(ad)

    // The strip has a fixed height; the card is as tall as its content.
    val sizing = if (format == AdFormat.Strip) Modifier.height(AdSlotMetrics.stripHeight) else Modifier
    Box(
        modifier
            .fillMaxWidth()
            .then(sizing)
            .adImpressionTracking(ad)
            .onGloballyPositioned { regions.container = it }
            .pointerInput(ad.id) {
                detectTapGestures { offset -> handleTap(currentAd, regions, offset, currentContext) }
            }
            .adChrome(style),
    ) {
        if (format == AdFormat.Strip) {
            Row(
                Modifier.fillMaxSize(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (ad.imageUrl != null) Thumbnail(image, regions, Modifier.fillMaxHeight().aspectRatio(1f))
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Badge(sponsoredLabel, style)
                        Spacer(Modifier.width(6.dp))
                        Title(ad, style, regions, maxLines = 1)
                    }
                    Description(ad, style, regions, maxLines = 1)
                }
                if (ad.presentation.ctaEnabled) Cta(ad, style, regions)
            }
        } else {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                if (ad.imageUrl != null) Thumbnail(image, regions, Modifier.size(CardImageSize))
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Badge(sponsoredLabel, style)
                    Title(ad, style, regions, maxLines = 2)
                    Description(ad, style, regions, maxLines = 3)
                    if (ad.presentation.ctaEnabled) Cta(ad, style, regions, Modifier.padding(top = 4.dp))
                }
            }
        }
    }
}

/**
 * Reports the tap, and outside the tap inset counts a click and opens the click URL. Positions
 * are in the container's space and reported in dp.
 */
private fun PointerInputScope.handleTap(ad: EloAd, regions: AdTapRegions, offset: Offset, context: Context) {
    val width = size.width.toFloat()
    val height = size.height.toFloat()
    val inset = ad.presentation.tapInset.toPx()
    val opened = offset.x >= inset && offset.y >= inset && offset.x <= width - inset && offset.y <= height - inset
    // The chevron lies inside the CTA, so the smallest frame that holds the tap wins.
    val region = if (!opened) {
        AdTapRegion.CHROME
    } else {
        regions.frames().entries
            .filter { it.value.contains(offset) }
            .minByOrNull { it.value.width * it.value.height }
            ?.key ?: AdTapRegion.CHROME
    }
    AdTapReporter.report(ad, AdTap(region, offset.x / density, offset.y / density, width / density, height / density, opened))
    if (!opened) return
    Elo.trackClick(ad)
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(ad.clickUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        context.startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        // Nothing opened, so no browser open is reported.
        return
    }
    Elo.trackBrowserOpened(ad)
}

/** Reports the browser close on each ON_RESUME; Elo ignores it when no browser was opened. */
@Composable
private fun TrackBrowserClose(ad: EloAd) {
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    DisposableEffect(lifecycle, ad) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) Elo.trackBrowserClosed(ad)
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
}

/** The image at [url], fetched once per URL on the IO dispatcher; null until loaded or on failure. */
@Composable
private fun rememberAdImage(url: String?): ImageBitmap? {
    val image by produceState<ImageBitmap?>(null, url) {
        value = null
        if (url != null) value = withContext(Dispatchers.IO) { fetchImage(url) }
    }
    return image
}

private fun fetchImage(url: String): ImageBitmap? = try {
    val connection = URL(url).openConnection().apply {
        connectTimeout = IMAGE_TIMEOUT_MS
        readTimeout = IMAGE_TIMEOUT_MS
    }
    val bytes = connection.getInputStream().use { it.readBytes() }
    BitmapFactory.decodeByteArray(bytes, 0, bytes.size)?.asImageBitmap()
} catch (e: Exception) {
    null
}

/** The ad image, or a light grey box of the same size until it is loaded. */
@Composable
private fun Thumbnail(image: ImageBitmap?, regions: AdTapRegions, modifier: Modifier) {
    val frame = modifier
        .onGloballyPositioned { regions.set(AdTapRegion.THUMBNAIL, it) }
        .clip(RoundedCornerShape(8.dp))
    if (image != null) {
        Image(image, contentDescription = null, modifier = frame, contentScale = ContentScale.Crop)
    } else {
        Box(frame.background(AdPlaceholderColor))
    }
}

private fun EloAdStyle.textStyle(color: Color, size: TextUnit, weight: FontWeight = FontWeight.Normal) =
    TextStyle(color = color, fontSize = size, fontWeight = weight, fontFamily = fontFamily)

/** The disclosure label in a small outlined badge. */
@Composable
private fun Badge(label: EloAdDisclosure, style: EloAdStyle) {
    val color = style.badgeColor ?: DefaultBadgeColor
    BasicText(
        text = label.label,
        modifier = Modifier
            .border(1.dp, color, RoundedCornerShape(4.dp))
            .padding(horizontal = 4.dp, vertical = 1.dp),
        style = style.textStyle(color, 10.sp, FontWeight.SemiBold),
        maxLines = 1,
    )
}

@Composable
private fun Title(ad: EloAd, style: EloAdStyle, regions: AdTapRegions, maxLines: Int) {
    BasicText(
        text = ad.title,
        modifier = Modifier.onGloballyPositioned { regions.set(AdTapRegion.HEADLINE, it) },
        style = style.textStyle(style.titleColor ?: DefaultTitleColor, 14.sp, FontWeight.SemiBold),
        overflow = TextOverflow.Ellipsis,
        maxLines = maxLines,
    )
}

@Composable
private fun Description(ad: EloAd, style: EloAdStyle, regions: AdTapRegions, maxLines: Int) {
    val text = ad.description ?: return
    BasicText(
        text = text,
        modifier = Modifier.onGloballyPositioned { regions.set(AdTapRegion.DESCRIPTION, it) },
        style = style.textStyle(style.descriptionColor ?: DefaultDescriptionColor, 12.sp),
        overflow = if (style.descriptionOverflow == EloAdDescriptionOverflow.Clip) TextOverflow.Clip else TextOverflow.Ellipsis,
        maxLines = maxLines,
    )
}

/**
 * The call to action: a rounded button with an optional chevron, bouncing or shimmering when the
 * CTA variant asks for attention.
 */
@Composable
private fun Cta(ad: EloAd, style: EloAdStyle, regions: AdTapRegions, modifier: Modifier = Modifier) {
    val variant = ad.presentation.ctaVariant
    val background = style.callToActionBackground ?: DefaultCtaBackground
    val textStyle = style.textStyle(style.callToActionForeground ?: DefaultCtaForeground, 13.sp, FontWeight.Medium)
    // Only the animation the variant needs is started; both are read in the draw phase.
    val bounce = if (variant.attention == CtaVariant.Attention.Bounce) {
        rememberInfiniteTransition(label = "ctaBounce")
            .animateFloat(0f, -3f, infiniteRepeatable(tween(450), RepeatMode.Reverse), label = "bounce")
    } else {
        null
    }
    val shimmer = if (variant.attention == CtaVariant.Attention.Shimmer) {
        rememberInfiniteTransition(label = "ctaShimmer")
            .animateFloat(0f, 1f, infiniteRepeatable(tween(1500, easing = LinearEasing)), label = "shimmer")
    } else {
        null
    }
    Row(
        modifier
            .graphicsLayer { translationY = bounce?.value?.dp?.toPx() ?: 0f }
            .onGloballyPositioned { regions.set(AdTapRegion.CTA, it) }
            .clip(RoundedCornerShape(8.dp))
            .drawBehind {
                drawRect(background)
                shimmer?.let { drawShimmer(it.value) }
            }
            .padding(horizontal = 12.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        BasicText(ad.ctaText ?: "Learn more", style = textStyle, maxLines = 1)
        if (variant.showsIcon) {
            BasicText(
                text = "›",
                modifier = Modifier
                    .onGloballyPositioned { regions.set(AdTapRegion.CHEVRON, it) }
                    .padding(start = 4.dp),
                style = textStyle,
                maxLines = 1,
            )
        }
    }
}

/** A white highlight band that sweeps from left to right as [progress] goes from 0 to 1. */
private fun DrawScope.drawShimmer(progress: Float) {
    val band = size.width / 3f
    val center = -band + progress * (size.width + 2 * band)
    drawRect(
        Brush.horizontalGradient(
            listOf(Color.Transparent, Color.White.copy(alpha = 0.35f), Color.Transparent),
            startX = center - band,
            endX = center + band,
        ),
    )
}
