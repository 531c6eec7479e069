/*
 * Shows the settings screen, hiding or showing an upgrade banner by VIP status and attaching click
 * handlers to each settings item. onCreate copies the configured yearly subscription item, when
 * present, into both the products list handed to the billing base class and the yearlyProduct
 * field. onPurchaseResult later reads that same field to report analytics and to retry a failed
 * purchase, so it relies on onCreate having filled it; with no configured item, tracking and retry
 * are skipped.
 */
package com.brinelin.vidLight.ui.activity

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.constraintlayout.widget.Group
import app.billing.iap.BillingActivity
import app.billing.iap.ProductBean
import app.billing.iap.PurchaseResult
import app.analytics.AnalyticsLogger
import app.analytics.IapTracker
import app.analytics.iapPurchaseFailed
import app.analytics.iapPurchased
import app.media.DialogUtil
import app.media.PreferenceStoreImpl
import app.media.isVip
import app.callbacks.TermsOfUseClickListener
import app.callbacks.FinishClickListener
import app.callbacks.PrivacyPolicyClickListener
import app.callbacks.RateDialogClickListener
import app.callbacks.SettingItemClickListener
import app.callbacks.ShareClickListener
import app.callbacks.SuggestionClickListener
import app.callbacks.UpgradeClickListener
import com.blankj.utilcode.util.BarUtils
import com.brinelin.vidLight.R
import com.brinelin.vidLight.common.config.AppConfigManager

class SettingActivity : BillingActivity() {
    /**
     * Backing list for getProducts; it holds at most the one yearly item added in onCreate, or
     * stays empty when the config lacks one.
     */
    private val products = arrayListOf<ProductBean>()

    override fun getProducts(): ArrayList<ProductBean> = products

    /**
     * Same object as the entry in products, kept separately so the purchase callbacks can reach it
     * directly.
     */
    var yearlyProduct: ProductBean? = null

    override fun onPurchaseResult(purchaseResult: PurchaseResult) {
        if (purchaseResult.success) {
            // Persists VIP status before hiding the banner, so the visibility check in onCreate
            // keeps the banner hidden on later launches.
            PreferenceStoreImpl.isVip = true
            findViewById<Group>(R.id.group_purchase).setVisibility(View.GONE)
            yearlyProduct?.let { IapTracker.reportPurchase(purchaseResult, it) }
            DialogUtil.showContinueDialog(this)
        } else {
            findViewById<Group>(R.id.group_purchase).setVisibility(View.VISIBLE)
            yearlyProduct?.let { AnalyticsLogger.iapPurchaseFailed("SettingSubBanner", it.productId ?: "unknown") }
            // The retry buys the same yearly product again, passing 0 as the type when the product
            // has none.
            DialogUtil.showTryAgainDialog(this, onTryAgain = {
                yearlyProduct?.let {
                    AnalyticsLogger.iapPurchased("SettingSubBanner", it.productId ?: "unknown")
                    purchaseItem(it, it.type ?: 0)
                }
            })
        }

    }

    override fun getPurchaseType(): String {
        // Returns the configured iap publicKey, or an empty string when the app config or its iap
        // section is missing.
        return AppConfigManager.appConfigBean?.iap_config?.publicKey ?: ""
    }

    override fun onCreate(savedInstanceState: Bundle?) {


        super.onCreate(savedInstanceState)
        BarUtils.transparentStatusBar(this)
        setContentView(R.layout.activity_new_setting)
        // Must run before the price text below, which reads yearlyProduct.
        AppConfigManager.appConfigBean?.iap_config?.yearlyItem?.let {
            products.add(it)
            yearlyProduct = it
        }
        findViewById<Group>(R.id.group_purchase).setVisibility(if (PreferenceStoreImpl.isVip) View.GONE else View.VISIBLE)
        findViewById<TextView>(R.id.tv_distribution).text = java.lang.String.format(getString(R.string.yearly_item_description), yearlyProduct?.priceText ?: "")
        // Each listener gets its own view, a 500 ms value and this activity.
        findViewById<ImageView>(R.id.iv_cancel).let { it.setOnClickListener(FinishClickListener(it, 500L, this)) }
        findViewById<TextView>(R.id.tv_policy).let { it.setOnClickListener(PrivacyPolicyClickListener(it, 500L, this)) }
        findViewById<TextView>(R.id.tv_terms).let { it.setOnClickListener(TermsOfUseClickListener(it, 500L, this)) }
        findViewById<TextView>(R.id.tv_restore).let { it.setOnClickListener(SettingItemClickListener(it, 500L, this)) }
        findViewById<ConstraintLayout>(R.id.cl_item_share).let { it.setOnClickListener(ShareClickListener(it, 500L, this)) }
        findViewById<ConstraintLayout>(R.id.cl_item_Rate_us).let { it.setOnClickListener(RateDialogClickListener(it, 500L, this)) }
        findViewById<ConstraintLayout>(R.id.cl_item_suggest).let { it.setOnClickListener(SuggestionClickListener(it, 500L, this)) }
        findViewById<TextView>(R.id.btn_upgrade).setOnClickListener(UpgradeClickListener(findViewById<TextView>(R.id.btn_upgrade), 500L, this))
    }
}
