/*
 * Drives the wooden-fish tap screen: each tap plays the chosen sound, increments the merit count
 * through PrefManager and appends a randomly picked text-and-colour particle to a capped list
 * exposed as a StateFlow. Particles leave that list through removeParticle by id. The sound choice
 * is persisted, applied to SoundPlayer at construction and on change, and the player is released
 * in onCleared.
 */
package com.example.ui.screens.game

import android.app.Application
import androidx.compose.ui.graphics.Color
import androidx.lifecycle.AndroidViewModel
import com.example.data.audio.SoundPlayer
import com.example.data.local.PrefManager
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class GameViewModel(application: Application) : AndroidViewModel(application) {

    private val prefManager = PrefManager(application)
    private val soundPlayer = SoundPlayer(application)
    /**
     * incrementAndGet makes ids start at 1 and stay unique even across concurrent taps, so
     * removeParticle removes just one entry.
     */
    private val particleIdGenerator = AtomicLong(0)

    private val _dailyMerit = MutableStateFlow(prefManager.getDailyMeritCount())
    val dailyMerit: StateFlow<Int> = _dailyMerit.asStateFlow()

    private val _particles = MutableStateFlow<List<MeritParticle>>(emptyList())
    val particles: StateFlow<List<MeritParticle>> = _particles.asStateFlow()

    private val _soundNumber = MutableStateFlow(prefManager.getWoodenFishSound())
    val soundNumber: StateFlow<Int> = _soundNumber.asStateFlow()

    // 预定义的功德飞字：文字 + 颜色
    private val particleTexts = listOf(
        Pair("功德 +1", Color(0xFFFFD54F)), // 金黄色
        Pair("快乐 +1", Color(0xFFFF6B6B)), // 珊瑚红
        Pair("运气 +1", Color(0xFF4ECDC4)), // 青绿色
        Pair("福气 +1", Color(0xFFFFBE0B)), // 明亮黄
        Pair("智慧 +1", Color(0xFFB388FF)), // 紫罗兰
        Pair("财运 +1", Color(0xFF06D6A0)), // 春绿色
        Pair("平安 +1", Color(0xFF64B5F6)), // 浅蓝色
        Pair("健康 +1", Color(0xFF81C784)), // 浅绿色
    )

    init {
        // Runs after the property initializers above, so the persisted sound number is already
        // loaded and the first tap plays it.
        soundPlayer.selectSound(_soundNumber.value)
    }

    /**
     * 从持久化存储刷新功德值
     */
    fun refreshMeritCount() {
        _dailyMerit.value = prefManager.getDailyMeritCount()
    }

    fun hasValidAccessToken(): Boolean = prefManager.hasValidAccessToken()
    fun hasAppLock(): Boolean = prefManager.hasAppLock()
    fun verifyPin(pin: String): Boolean = prefManager.verifyAppLockPin(pin)

    /**
     * 敲击木鱼：增加功德、播放声音、生成飞字粒子
     */
    fun tapWoodenFish(touchRelativeX: Float = 0f) {
        // 播放木鱼声
        soundPlayer.playWoodenFish()

        // 更新功德计数
        val newCount = prefManager.incrementMeritCount()
        _dailyMerit.value = newCount

        // 生成随机飞字粒子（预定义文字）
        val textAndColor = particleTexts.random()
        // randomX maps Math.random's [0, 1) onto [-1, 1); for example 0.25 gives -0.5.
        val particle = MeritParticle(
            id = particleIdGenerator.incrementAndGet(),
            text = textAndColor.first,
            color = textAndColor.second,
            offsetX = touchRelativeX,
            randomX = (Math.random().toFloat() * 2 - 1) // -1 ~ 1 左右随机偏移
        )

        // 限制同时存在的粒子数量
        val currentParticles = _particles.value
        // With 41 particles, drop(1) removes the oldest and the new one is appended, so the list
        // holds at most 41 after a tap.
        _particles.value = if (currentParticles.size > 40) {
            // 移除最旧的粒子
            currentParticles.drop(currentParticles.size - 40) + particle
        } else {
            currentParticles + particle
        }
    }

    fun removeParticle(id: Long) {
        // An id that is not in the list leaves it unchanged.
        _particles.value = _particles.value.filter { it.id != id }
    }

    /**
     * 切换木鱼声音编号（超出 1..3 时回退为 1）
     */
    fun selectSound(soundNumber: Int) {
        // Out-of-range values fall back to 1, so 5 or 0 becomes 1 while 2 stays 2; the clamped
        // value is then stored, applied and published.
        val clamped = if (soundNumber in 1..3) soundNumber else 1
        prefManager.setWoodenFishSound(clamped)
        soundPlayer.selectSound(clamped)
        _soundNumber.value = clamped
    }

    override fun onCleared() {
        super.onCleared()
        soundPlayer.release()
    }
}
