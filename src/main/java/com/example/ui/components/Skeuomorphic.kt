/*
 * Supplies the app's raised and sunken styled controls as thin wrappers over Material 3 Button,
 * Card, Box and OutlinedTextField, filling in theme colors, bevel borders, shapes and text sizes.
 * The capsule button and the tagged text field only fix some arguments and pass the rest through
 * to SkeuomorphicButton and SkeuomorphicInput. A testTag parameter, where present, is appended to
 * the caller's modifier only when it is non-null, so leaving it out keeps the modifier as given.
 */
package com.example.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.ui.theme.BevelHighlightStrong
import com.example.ui.theme.BevelShadowDark
import com.example.ui.theme.CardSurface
import com.example.ui.theme.CardSurfaceElevated
import com.example.ui.theme.GoldLight
import com.example.ui.theme.GoldPrimary
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.cardSurfaceSunken
import com.example.ui.theme.textHint

/**
 * 拟物按钮：primary 为金色实底，否则为木色底金字；isLoading 时显示转圈并不可点。
 */
@Composable
fun SkeuomorphicButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    primary: Boolean = true,
    isLoading: Boolean = false,
    testTag: String? = null
) {
    // The tag is appended after the caller's modifiers, so it adds to the chain and replaces
    // nothing.
    Button(
        onClick = onClick,
        modifier = if (testTag != null) modifier.testTag(testTag) else modifier,
        enabled = enabled && !isLoading,
        colors = ButtonDefaults.buttonColors(
            containerColor = if (primary) GoldPrimary else CardSurfaceElevated,
            contentColor = if (primary) Color(0xFF1E1400) else GoldLight
        ),
        border = BorderStroke(1.dp, if (primary) GoldLight else BevelHighlightStrong)
    ) {
        if (isLoading) {
            // Loading also disables the button, so the color read here is the button's disabled
            // content color, not the two content colors set above.
            CircularProgressIndicator(
                modifier = Modifier.size(16.dp),
                color = LocalContentColor.current,
                strokeWidth = 2.dp
            )
            // The 8.dp gap exists only alongside the spinner, so the label shifts right when
            // loading starts.
            Spacer(Modifier.width(8.dp))
        }
        Text(text = text, fontSize = 15.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
    }
}

/** 胶囊按钮：次要样式的拟物按钮。 */
@Composable
fun SkeuomorphicCapsuleButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    testTag: String? = null
) {
    // Only primary = false is fixed here; enabled and isLoading keep their defaults, so this
    // button is always clickable and never shows a spinner.
    SkeuomorphicButton(text = label, onClick = onClick, modifier = modifier, primary = false, testTag = testTag)
}

/** 凸起的木色卡片；borderColor 为空时用高光描边。 */
@Composable
fun SkeuomorphicCard(
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(20.dp),
    borderColor: Color? = null,
    content: @Composable () -> Unit
) {
    // The border falls back to BevelHighlightStrong when borderColor is null, and TextPrimary
    // becomes the default color for text inside content.
    Card(
        modifier = modifier,
        shape = shape,
        colors = CardDefaults.cardColors(containerColor = CardSurface, contentColor = TextPrimary),
        elevation = CardDefaults.cardElevation(defaultElevation = 6.dp),
        border = BorderStroke(1.dp, borderColor ?: BevelHighlightStrong)
    ) {
        content()
    }
}

/** 凹陷框：深色底，上沿阴影、下沿高光。 */
@Composable
fun SkeuomorphicSunkenBox(
    modifier: Modifier = Modifier,
    shape: Shape = RoundedCornerShape(14.dp),
    content: @Composable () -> Unit
) {
    // clip then background keeps the fill inside the shape, and the border reuses that shape, with
    // its gradient running from shadow at the top to highlight at the bottom.
    Box(
        modifier = modifier
            .clip(shape)
            .background(cardSurfaceSunken)
            .border(1.dp, Brush.verticalGradient(listOf(BevelShadowDark, BevelHighlightStrong)), shape)
    ) {
        content()
    }
}

/** 拟物输入框：error 非空时标红并在下方显示；isPassword 时隐藏输入。 */
@Composable
fun SkeuomorphicInput(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    error: String? = null,
    isPassword: Boolean = false
) {
    // The error styling and the supporting text both depend only on error being non-null, so an
    // empty string still turns the field red and adds a blank line below it.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        label = { Text(label) },
        placeholder = { Text(placeholder, color = textHint) },
        supportingText = if (error != null) { { Text(error) } } else null,
        isError = error != null,
        visualTransformation = if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
        singleLine = true,
        shape = RoundedCornerShape(14.dp)
    )
}

/** 带测试标签的拟物输入框。 */
@Composable
fun SkeuomorphicTextField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    placeholder: String = "",
    testTag: String? = null
) {
    // error and isPassword are not passed on, so this field never shows an error and never masks
    // its text.
    SkeuomorphicInput(
        value = value,
        onValueChange = onValueChange,
        label = label,
        modifier = if (testTag != null) modifier.testTag(testTag) else modifier,
        placeholder = placeholder
    )
}
