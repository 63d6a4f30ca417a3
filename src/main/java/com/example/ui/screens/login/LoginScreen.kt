package com.example.ui.screens.login

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.example.ui.components.SkeuomorphicButton
import com.example.ui.components.SkeuomorphicCard
import com.example.ui.components.SkeuomorphicInput
import com.example.ui.components.SkeuomorphicSunkenBox
import com.example.ui.theme.GoldLight
import com.example.ui.theme.StatusError
import com.example.ui.theme.TextMuted
import com.example.ui.theme.TextPrimary
import com.example.ui.theme.TextSecondary
import com.example.ui.theme.canvasDark

/**
 * 登录界面：服务器地址、用户名、密码，登录按钮与错误提示；
 * 下方调试面板可直接请求登录接口查看原始响应，并清空日志。
 */
@Composable
fun LoginScreen(
    viewModel: LoginViewModel,
    onNavigateBack: () -> Unit,
    onLoginSuccess: () -> Unit,
    modifier: Modifier = Modifier
) {
    val username by viewModel.username.collectAsStateWithLifecycle()
    val password by viewModel.password.collectAsStateWithLifecycle()
    val baseUrl by viewModel.baseUrl.collectAsStateWithLifecycle()
    val uiState by viewModel.uiState.collectAsStateWithLifecycle()
    val debugLog by viewModel.debugLog.collectAsStateWithLifecycle()
    val isTestingConnection by viewModel.isTestingConnection.collectAsStateWithLifecycle()

    Box(modifier = modifier.fillMaxSize().background(canvasDark)) {
        Column(modifier = Modifier.fillMaxSize()) {
            // —— 顶栏：返回 + 标题
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .windowInsetsPadding(WindowInsets.statusBars)
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                IconButton(
                    onClick = onNavigateBack,
                    modifier = Modifier.size(40.dp).testTag("login_back_button")
                ) {
                    Icon(
                        imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = "返回",
                        tint = TextPrimary
                    )
                }
                Spacer(Modifier.width(8.dp))
                Text(text = "登录", color = TextPrimary, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }

            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Spacer(Modifier.height(20.dp))

                // —— 登录表单
                SkeuomorphicCard(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(20.dp)) {
                        SkeuomorphicInput(
                            value = baseUrl,
                            onValueChange = viewModel::onBaseUrlChange,
                            label = "服务器地址",
                            placeholder = "http://IP:端口",
                            modifier = Modifier.fillMaxWidth().testTag("login_base_url_input")
                        )
                        Spacer(Modifier.height(12.dp))
                        SkeuomorphicInput(
                            value = username,
                            onValueChange = viewModel::onUsernameChange,
                            label = "用户名",
                            modifier = Modifier.fillMaxWidth().testTag("login_username_input")
                        )
                        Spacer(Modifier.height(12.dp))
                        SkeuomorphicInput(
                            value = password,
                            onValueChange = viewModel::onPasswordChange,
                            label = "密码",
                            isPassword = true,
                            modifier = Modifier.fillMaxWidth().testTag("login_password_input")
                        )

                        // 错误提示：点击收起
                        (uiState as? LoginUiState.Error)?.let { error ->
                            Spacer(Modifier.height(12.dp))
                            Column(modifier = Modifier.fillMaxWidth().clickable { viewModel.resetState() }) {
                                Text(
                                    text = error.message,
                                    color = StatusError,
                                    fontSize = 14.sp,
                                    modifier = Modifier.testTag("login_error_text")
                                )
                                error.detail?.let { detail ->
                                    Text(
                                        text = detail,
                                        color = TextMuted,
                                        fontSize = 11.sp,
                                        maxLines = 3,
                                        overflow = TextOverflow.Ellipsis
                                    )
                                }
                            }
                        }

                        Spacer(Modifier.height(20.dp))
                        SkeuomorphicButton(
                            text = "登录",
                            onClick = { viewModel.login(onLoginSuccess) },
                            modifier = Modifier.fillMaxWidth().height(48.dp),
                            isLoading = uiState is LoginUiState.Loading,
                            testTag = "login_submit_button"
                        )
                    }
                }

                Spacer(Modifier.height(20.dp))

                // —— 调试面板：直连登录接口，显示原始响应
                SkeuomorphicCard(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Text(text = "连接调试", color = GoldLight, fontSize = 15.sp, fontWeight = FontWeight.Bold)
                        Spacer(Modifier.height(12.dp))
                        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                            SkeuomorphicButton(
                                text = "测试连接",
                                onClick = viewModel::testDirectLoginApi,
                                modifier = Modifier.weight(1f),
                                primary = false,
                                isLoading = isTestingConnection,
                                testTag = "login_test_connection_button"
                            )
                            SkeuomorphicButton(
                                text = "清空日志",
                                onClick = viewModel::clearDebugLog,
                                modifier = Modifier.weight(1f),
                                primary = false,
                                enabled = debugLog != null,
                                testTag = "login_clear_log_button"
                            )
                        }
                        debugLog?.let { log ->
                            Spacer(Modifier.height(12.dp))
                            SkeuomorphicSunkenBox(modifier = Modifier.fillMaxWidth()) {
                                Text(
                                    text = log,
                                    color = TextSecondary,
                                    fontSize = 11.sp,
                                    fontFamily = FontFamily.Monospace,
                                    modifier = Modifier.padding(12.dp).testTag("login_debug_log")
                                )
                            }
                        }
                    }
                }

                Spacer(Modifier.height(24.dp))
            }
        }
    }
}
