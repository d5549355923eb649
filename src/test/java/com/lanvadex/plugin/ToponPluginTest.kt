/*
 * Robolectric tests of the plugin against the stub ad SDK, each on a fresh ExampleHost whose
 * Activity starts with an empty content view. Setup attaches the plugin and initializes twice: a
 * blank appId must give false and "a1" true, so every test starts with an initialized SDK. Tests
 * drive loads and taps through the host, then check the order of callback method names and what is
 * left on screen.
 */
package com.lanvadex.plugin

import org.junit.*
import org.junit.Assert.assertEquals
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ToponPluginTest {
    private val host = ExampleHost()

    /**
     * The content FrameLayout, where shown ads and the native platform view are attached.
     */
    private fun onScreen() = host.activity.findViewById<android.view.ViewGroup>(android.R.id.content)!!

    @Before
    fun start() {
        host.start()
        assertEquals(false, host.call("initSdk", "appId" to " "))
        assertEquals(true, host.call("initSdk", "appId" to "a1"))
    }

    @After
    fun stop() = host.stop()

    @Test
    fun splashShowsOnLoadAndDismissRemovesItsContainer() {
        host.splash()
        // The whole first callback must equal this map, so no other keys may be sent with
        // onAdLoaded.
        assertEquals(mapOf("viewId" to "splash1", "method" to "onAdLoaded", "success" to true), host.callbacks[0])
        host.tap("广告", "跳过")
        assertEquals(listOf("onAdLoaded", "onAdShow", "onAdClick", "onAdClose"), host.methods())
        // Skipping removes the splash's container, so the content view is empty again.
        assertEquals(0, onScreen().childCount)
    }

    @Test
    fun interstitialShowsOnLoad() {
        host.interstitial("b1")
        // Only the close button is tapped, so no onAdClick is expected.
        host.tap("关闭")
        assertEquals(listOf("onAdLoaded", "onAdShow", "onAdClose"), host.methods())
    }

    @Test
    fun nativeAdReportsItsSizeOnce() {
        host.nativeAd()
        assertEquals(listOf(300, 200), host.callbacks.last().let { listOf(it["width"], it["height"]) })
        val platformView = onScreen().getChildAt(0)
        // The width changes after the ad has loaded; onAdReady must still appear only once below.
        platformView.layoutParams = platformView.layoutParams.apply { width = 100 }
        host.tap("广告")
        assertEquals(listOf("onAdLoaded", "onAdShow", "onAdReady", "onAdClick"), host.methods())
    }

    @Test
    fun rewardIsSentOnCloseAndTheViewIdCanLoadAgain() {
        // The second round only loads if closing the first reward freed viewId "reward1".
        repeat(2) {
            host.reward()
            host.tap("关闭")
            assertEquals(listOf("onAdLoaded", "onAdShow", "onReward", "onAdClose"), host.methods())
        }
    }

    @Test
    fun failedLoadReportsTheSdkMessageAndFreesTheViewId() {
        for (method in listOf("loadSplashAd", "loadInterstitialAd", "loadRewardAd")) {
            host.call(method, "viewId" to "v1", "adUnitId" to "")
            // single() also requires exactly one callback, the onAdFailed from the blank id.
            assertEquals("广告位 ID 为空", host.callbacks.single()["message"])
            host.call(method, "viewId" to "v1", "adUnitId" to "b1")
            assertEquals(listOf("onAdFailed", "onAdLoaded", "onAdShow"), host.methods())
        }
    }

    @Test
    fun loadWithoutActivityFailsWithItsAdType() {
        host.plugin.onDetachedFromActivity()
        host.splash()
        assertEquals(listOf("onAdFailed" to "splash"), host.callbacks.map { it["method"] to it["adType"] })
    }

    @Test
    fun cleanupRemovesTheSplashAndFreesEveryViewId() {
        host.splash()
        // The splash is still on screen with no tap; cleanup alone must take it off.
        host.call("cleanup")
        assertEquals(0, onScreen().childCount)
        host.splash()
        assertEquals(listOf("onAdLoaded", "onAdShow", "onAdLoaded", "onAdShow"), host.methods())
    }
}
