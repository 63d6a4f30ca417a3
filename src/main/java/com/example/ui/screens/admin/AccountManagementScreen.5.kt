package com.example.ui.screens.admin

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForwardIos
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Security
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.data.AdminUser
import com.example.data.displayName
import com.example.ui.theme.bevelHighlightStrong
import com.example.ui.theme.cardSurfaceElevated
import com.example.ui.theme.goldLight
import com.example.ui.theme.goldPrimary
import com.example.ui.theme.textMuted
import com.example.ui.theme.textPrimary
import com.example.ui.theme.textSecondary

/**
 * Part of the account list screen: draws one user's row, with avatar,
 * online dot, name with a remark edit button, remark placeholder,
 * registration and last-seen details, role tag and a chevron.
 */
@Composable
fun UserItemCardContent(
    user: AdminUser,
    onEditRemark: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Avatar Box
        Box(
            modifier = Modifier
                .size(46.dp)
                .clip(CircleShape)
                .background(
                    if (user.isAdmin()) goldPrimary.copy(alpha = 0.2f) else cardSurfaceElevated,
                )
                .border(
                    1.dp,
                    if (user.isAdmin()) goldPrimary else bevelHighlightStrong,
                    CircleShape,
                ),
            contentAlignment = Alignment.Center
        ) {
            // The avatar and chevron icons are decorative, with no content description. Only the
            // edit button has one.
            Icon(
                imageVector = if (user.isAdmin()) Icons.Filled.Security else Icons.Filled.Person,
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = if (user.isAdmin()) goldLight else textSecondary
            )
        }

        Spacer(modifier = Modifier.width(14.dp))

        // This column takes all width left after the avatar, the role tag and the chevron, so
        // those keep their natural size.
        Column(modifier = Modifier.weight(1f)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Every test tag in this row ends with user.id, so each row in a list can be found
                // separately.
                Box(
                    modifier = Modifier
                        .size(9.dp)
                        .clip(CircleShape)
                        .background(
                            when {
                                // onlineKnown is checked first, so an unknown status draws gray
                                // even when online is true.
                                !user.onlineKnown -> unknownDotGray
                                user.online -> onlineDotGreen
                                else -> offlineDotRed
                            },
                        )
                        .testTag("user_online_dot_${user.id}"),
                )
                Spacer(modifier = Modifier.width(6.dp))
                // weight(1f) lets the name shrink and ellipsize on one line, so the edit button
                // after it stays visible.
                Text(
                    text = user.displayName,
                    color = textPrimary,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .weight(1f)
                        .testTag("user_display_name_${user.id}"),
                )
                Spacer(modifier = Modifier.width(4.dp))

                // Edit remark button
                IconButton(
                    onClick = onEditRemark,
                    modifier = Modifier
                        .size(28.dp)
                        .testTag("edit_remark_btn_${user.id}")
                ) {
                    // The icon is 14.dp inside a 28.dp button, which keeps the touch target larger
                    // than the glyph.
                    Icon(
                        Icons.Filled.Edit,
                        contentDescription = "编辑备注",
                        modifier = Modifier.size(14.dp),
                        tint = goldPrimary
                    )
                }
            }

            Spacer(modifier = Modifier.height(4.dp))

            Row(verticalAlignment = Alignment.CenterVertically) {
                // The placeholder and its 8.dp gap appear only when the remark is null or blank.
                // Otherwise the registration text starts at the left edge with no gap.
                if (user.remark.isNullOrBlank()) {
                    Text(
                        text = "未设置备注",
                        color = textMuted,
                        fontSize = 12.sp
                    )
                    Spacer(modifier = Modifier.width(8.dp))
                }
                Text(
                    text = "注册于: ${user.registerTime}",
                    color = textMuted,
                    fontSize = 12.sp
                )
            }

            // The last-seen line and its 2.dp gap are left out entirely when lastSeenAt is blank.
            if (user.lastSeenAt.isNotBlank()) {
                Spacer(modifier = Modifier.height(2.dp))
                // The text is green only when the status is known and online, matching the dot. An
                // unknown status stays muted.
                Text(
                    text = "最后在线：${user.lastSeenAt}",
                    color = if (user.onlineKnown && user.online) onlineDotGreen else textMuted,
                    fontSize = 12.sp,
                    modifier = Modifier.testTag("user_last_seen_${user.id}"),
                )
            }
        }

        Spacer(modifier = Modifier.width(8.dp))

        Row(verticalAlignment = Alignment.CenterVertically) {
            // An empty or blank role string counts as missing, so the fallback comes from
            // isAdmin(): a blank role on an admin becomes "Admin".
            val roleText = user.role?.takeIf { it.isNotBlank() } ?: if (user.isAdmin()) "Admin" else "User"
            // The row is treated as an admin if either isAdmin() is true or the role text equals
            // "Admin" in any letter case. For example, role "admin" on a non-admin user still gets
            // the gold tag.
            val isUserRole = !user.isAdmin() && !roleText.equals("Admin", ignoreCase = true)
            
            // The tag prints only the fixed "User" or "Admin", never roleText itself, so a
            // non-admin with role "editor" shows "User".
            if (isUserRole) {
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(Color(0xFF2A3444))
                        .border(1.dp, Color(0xFF42526C), RoundedCornerShape(6.dp))
                        .padding(horizontal = 8.dp, vertical = 3.dp)
                ) {
                    Text(
                        text = "User",
                        color = Color(0xFF8FA7C6),
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Medium
                    )
                }
            } else {
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(goldPrimary.copy(alpha = 0.2f))
                        .border(1.dp, goldPrimary, RoundedCornerShape(6.dp))
                        .padding(horizontal = 8.dp, vertical = 3.dp)
                ) {
                    Text(
                        text = "Admin",
                        color = goldLight,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            Spacer(modifier = Modifier.width(10.dp))
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowForwardIos,
                contentDescription = null,
                modifier = Modifier.size(14.dp),
                tint = textMuted
            )
        }
    }
}
