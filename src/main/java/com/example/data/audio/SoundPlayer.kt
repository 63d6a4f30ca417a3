package com.example.data.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.SoundPool
import android.util.Log
import com.example.R

/**
 * 木鱼音效播放器 - Muyu1 / Muyu2 / Muyu3
 *
 * 三组音频使用 SoundPool 提前加载为内存资源，敲击时 play() 可低延迟触发。
 */
class SoundPlayer(context: Context) {

    // 持有 applicationContext
    private val appContext: Context = context.applicationContext

    private var soundPool: SoundPool? = null
    // 按 0=muyu1 / 1=muyu2 / 2=muyu3 顺序存 SoundPool 内的 soundId
    private val soundIds = IntArray(SOUND_COUNT)
    // 与 soundIds 同序，标记是否已加载完成；未就绪前 play() 会被静默跳过
    private val loadedFlags = BooleanArray(SOUND_COUNT)

    /** 当前音效的下标 (0,1,2)。 */
    @Volatile
    private var currentIndex: Int = 0

    init {
        // 初始化整体包在 try/catch 中：一旦失败仅跳过音效（play 内已判空），不阻断调用方。
        try {
            val audioAttributes = AudioAttributes.Builder()
                .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                .build()

            val pool = SoundPool.Builder()
                .setMaxStreams(MAX_STREAMS)
                .setAudioAttributes(audioAttributes)
                .build()

            // 监听加载完成：仅在成功时把对应 index 标记为可播放
            pool.setOnLoadCompleteListener { _, sampleId, status ->
                if (status == 0) {
                    // The callback gives only sampleId, so it is matched back to its slot; a
                    // failed load leaves that slot unplayable.
                    for (i in soundIds.indices) {
                        if (soundIds[i] == sampleId) loadedFlags[i] = true
                    }
                }
            }

            // 把三组 raw 音频加载进内存（priority=1 即同优先级即可）
            soundIds[0] = pool.load(appContext, R.raw.muyu1, 1)
            soundIds[1] = pool.load(appContext, R.raw.muyu2, 1)
            soundIds[2] = pool.load(appContext, R.raw.muyu3, 1)

            // Assigned only after all three loads are queued; if anything above throws, soundPool
            // stays null and every play is skipped.
            soundPool = pool
        } catch (t: Throwable) {
            Log.w(TAG, "SoundPool initialization warning: ${t.message}")
        }
    }

    /** 选择当前音效：1 对应 muyu1，2 对应 muyu2，3 对应 muyu3。 */
    fun selectSound(soundNumber: Int) {
        // Out-of-range numbers clamp instead of failing: 0 selects muyu1, 7 selects muyu3.
        currentIndex = (soundNumber - 1).coerceIn(0, SOUND_COUNT - 1)
    }

    /**
     * 播放敲击音；含空指针防御，未加载完成或 SoundPool 不可用时直接跳过。
     * 整体包在 try/catch 中，play 抛出的 Throwable 只记录日志。
     */
    fun playWoodenFish() {
        try {
            val pool = soundPool ?: return
            val id = soundIds.getOrElse(currentIndex) { 0 }
            // 0 is the array default, meaning no id was stored for this slot.
            if (id == 0) return
            // Taps before the load callback reports success are silent rather than queued.
            if (currentIndex !in loadedFlags.indices || !loadedFlags[currentIndex]) return
            // play 返回的 streamId 不需要保存；非循环播放
            pool.play(id, 1f, 1f, 1, 0, 1f)
        } catch (t: Throwable) {
            Log.w(TAG, "Audio playback skipped: ${t.message}")
        }
    }

    /** 释放 SoundPool 资源；未初始化时跳过避免空指针。 */
    fun release() {
        try {
            soundPool?.release()
            // Cleared so later plays return early and a second release does nothing.
            soundPool = null
        } catch (t: Throwable) {
            Log.w(TAG, "SoundPool release warning: ${t.message}")
        }
    }

    companion object {
        private const val TAG = "SoundPlayer"
        const val SOUND_COUNT = 3 // 与 Muyu1/Muyu2/Muyu3 一一对应
        const val DEFAULT_SOUND_NUMBER = 1
        // SoundPool 最大并发流数
        private const val MAX_STREAMS = 10
    }
}
