/*
 * Runs the helper's startup in ordered phases on a coroutine scope the caller supplies. In the
 * first phase, ads delegate setup, the Toto config fetch and product info retrieval run in
 * parallel on IO, and all three are awaited. In the second phase, ad manager initialization and
 * the offerings fetch run in parallel on IO. After both phases, the offer cache is updated, work
 * tagged "InitWorker" is cancelled, StartupTask runs and postInit runs on the main thread. Each
 * step is a small private class wrapping PremiumHelper calls, with StartupPerformanceTracker
 * marking its progress.
 */
package com.telriro.premiumhelper

import android.util.Log
import androidx.work.WorkManager
import com.telriro.premiumhelper.performance.StartupPerformanceTracker
import config.Configuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.withContext
import util.AppEventObserver
import util.ResultCallback
import util.StartupTask
import util.getOrNull
import util.onFailure
import util.onSuccess

/**
 * Handles the initialization sequences for different SDK components.
 * Allows for parallel initialization.
 */
internal class InitializeCoroutine(private val helper: PremiumHelper) {

    /**
     * Main initialization method that coordinates all initialization tasks
     * @param scope Coroutine scope for parallel execution
     */
    suspend fun run(scope: CoroutineScope) {
        // Start all initializations in parallel
        awaitAll(
            scope.async(Dispatchers.IO) { AdsInitCoroutine(helper).run() },
            scope.async(Dispatchers.IO) { TotoInitCoroutine(helper).run() },
            scope.async(Dispatchers.IO) { ProductsInitCoroutine(helper).run() },
        )

        // Initialize the ad manager and load offerings in parallel
        awaitAll(
            scope.async(Dispatchers.IO) { AdsPreloadCoroutine(helper).run() },
            scope.async(Dispatchers.IO) { OffersInitCoroutine(helper).run() }
        )

        // This runs only after the second awaitAll returns, so the offerings fetch has already
        // completed.
        Log.d("PurchasesTracker", "In the end -> call to update offer cache")
        helper.getBilling().updateOfferCache()

        // Any WorkManager jobs tagged "InitWorker" are cancelled here, before StartupTask
        // executes.
        WorkManager.getInstance(helper.application).cancelAllWorkByTag("InitWorker")
        StartupTask(helper.application).execute()
        // withContext suspends until postInit returns on the main dispatcher, so the AppLovin
        // setup and the tracker finish wait for it.
        withContext(Dispatchers.Main) {
            PostInitCoroutine(helper).run()
        }

        // Refresh AppLovin ads when the observer reports an event
        if (helper.isUsingAppLovin && helper.getAdManager().isInitialized()) {
            // The observer is created only when AppLovin is in use and the ad manager reports
            // itself initialized, and the helper keeps it in appLovinDependency.
            val dependency = AppEventObserver(helper.application).apply {
                this.setListener(AppLovinRefreshListener(helper))
            }
            helper.appLovinDependency = dependency
        }
        StartupPerformanceTracker.instance.finish()
        // This is reached only if every earlier step returns normally, because awaitAll rethrows a
        // failure from any of its jobs.
        helper.isTimeout.value = true
    }

    /**
     * Initializes advertising components
     */
    private class AdsInitCoroutine(private val helper: PremiumHelper) {
        /**
         * The Boolean returned here is discarded by the caller's awaitAll.
         */
        suspend fun run(): Boolean {
            return helper.adsDelegate.initialize(helper.application, helper.configuration.isTestDevice)
        }
    }

    /**
     * Loads the Toto configuration unless capped
     */
    private class TotoInitCoroutine(private val helper: PremiumHelper) {
        suspend fun run() {
            if(helper.configuration.isTotoEnable) {
                // The counter receives two function references, the real config fetch and the
                // capped path, and decides which one to run.
                helper.totoOpenCounter.runWithCapping(TotoConfigCoroutine(helper)::run, TotoCappedCoroutine(helper)::run)
            } else {
                StartupPerformanceTracker.instance.totoInitDisabled("disabled")
            }
        }

        private class TotoConfigCoroutine(private val helper: PremiumHelper) {
            suspend fun run(){
                StartupPerformanceTracker.instance.totoConfigStarted()
                val totoFeature = helper.totoFeature
                val config = totoFeature.getConfig()
                // Both outcomes call totoConfigFinished, but only success updates the open counter
                // and saves the timestamp.
                config
                    .onSuccess(ConfigSuccessHandler(helper)::handleConfig)
                    .onFailure(ConfigFailureHandler::invoke)
            }

            private class ConfigSuccessHandler(private val helper: PremiumHelper) {
                fun handleConfig(it: Any) {
                    StartupPerformanceTracker.instance.totoConfigFinished()
                    helper.totoOpenCounter.update()
                    helper.analytics.save("toto_get_config_timestamp", System.currentTimeMillis())
                }
            }

            private object ConfigFailureHandler {
                fun invoke(it: ResultCallback.Failure) {
                    // On failure, the result is ignored and only the tracker phase is closed.
                    StartupPerformanceTracker.instance.totoConfigFinished()
                }
            }
        }

        /**
         * Handles a Toto configuration request skipped by capping
         */
        private class TotoCappedCoroutine(private val helper: PremiumHelper) {
            suspend fun run() {
                helper.logger.log("Toto configuration skipped due to capping")
                // Capping is reported to the tracker as true, and no config request is made.
                StartupPerformanceTracker.instance.totoConfigCapped(true)
            }
        }
    }

    /**
     * Retrieves product information
     */
    private class ProductsInitCoroutine(private val helper: PremiumHelper) {
        suspend fun run() {
            StartupPerformanceTracker.instance.productInfoStarted()
            helper.productInfoRetriever.retrieve(helper.application)
            // Success is recorded only after retrieve returns, so an exception skips this line and
            // fails the first awaitAll.
            StartupPerformanceTracker.instance.productInfoSuccess()
        }
    }

    /**
     * Initializes the ad manager with the configured ads provider
     */
    private class AdsPreloadCoroutine(private val helper: PremiumHelper) {
        suspend fun run() {
            // Test ads are requested only when the device is a test device and the app config also
            // enables adManagerTestAds.
            helper.getAdManager().initialize(
                helper.configuration.get(Configuration.ADS_PROVIDER),
                helper.configuration.isTestDevice && helper.configuration.appConfig.adManagerTestAds
            )
        }
    }

    /**
     * Manages offering initialization
     */
    private class OffersInitCoroutine(private val helper: PremiumHelper) {
        // Offering init
        suspend fun run(): Boolean {
            StartupPerformanceTracker.instance.offeringsStarted()
            val offerResult = helper.fetchOfferings()
            // Only a success holding a non-empty collection passes true. An empty success gives
            // isEmpty() true, which makes the argument false, and a failure gives null, and null
            // == false is also false.
            helper.getAdManager().onOfferingsLoaded(offerResult.getOrNull()?.isEmpty() == false)
            helper.productDetailsHelper.refresh()
            StartupPerformanceTracker.instance.offeringsSuccess()
            // The result of refresh() is ignored, and the caller ignores the Boolean returned
            // here.
            return offerResult is ResultCallback.Success
        }
    }

    /**
     * Runs the post-initialization step
     */
    private class PostInitCoroutine(private val helper: PremiumHelper) {
        suspend fun run() {
            helper.postInit()
        }
    }

    /**
     * Listener for AppLovin refresh events
     */
    private class AppLovinRefreshListener(private val helper: PremiumHelper) : AppEventObserver.Listener {
        override fun onEvent() {
            // The provider is checked when each event fires, so events cause no refresh if the
            // provider is no longer APPLOVIN.
            if (helper.getAdManager().getAdsProvider() == Configuration.AdsProvider.APPLOVIN) {
                helper.getAdManager().refreshAds()
            }
        }
    }
}
