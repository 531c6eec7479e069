/*
 * Base purchase screen whose subclass supplies the purchase type and product list. onCreate reads
 * the "from_where" extra into source and builds the BillingManager, so the other methods need it
 * to have run. Buying queries existing purchases, then either reports an owned item with code 7 or
 * launches the billing flow, with each outcome passed to onPurchaseResult behind a blocking
 * spinner. Restoring runs the same query and accepts only owned products that are subscriptions or
 * flagged isForeverSub.
 */
package app.billing.iap

import android.annotation.SuppressLint
import android.os.Bundle
import android.util.Log
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.android.billingclient.api.Purchase
import com.kaopiz.kprogresshud.KProgressHUD
import com.brinelin.vidLight.R
import io.reactivex.Observable

abstract class BillingActivity : AppCompatActivity(), PurchaseListener {

    abstract fun getPurchaseType(): String
    abstract fun getProducts(): ArrayList<ProductBean>

    protected var source: String = "unknown"
    private var billingManager: BillingManager? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        source = intent.getStringExtra("from_where") ?: "unknown"
        billingManager = BillingManager(this, getPurchaseType())
    }

    open fun purchaseItem(bean: ProductBean?, type: Int) {
        // Type 0 selects subscriptions, and any other value, for example 1, selects one-time
        // in-app products.
        val skuType: String = if (type != 0) "inapp" else "subs"
        // Returns before the spinner exists, so a missing product or id yields no result callback.
        if (bean == null || bean.productId == null) {
            return
        }
        val sku = bean.productId ?: return
        val progress = KProgressHUD(this)
            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
            .setCancellable(false)
            .setAnimationSpeed(2)
            .setDimAmount(0.5f)
        progress.show()
        billingManager?.apply {
            // The arguments after the mapper turn off error delaying and allow unlimited
            // concurrent inner streams.
            queryPurchases()
                .flatMap({ purchasesResult ->
                    if (purchasesResult.result) {
                        val purchases = purchasesResult.data
                        var isPurchased = false
                        var oldPurchaseToken = ""
                        // A sku equal to the requested one marks it as bought. A different sku
                        // that is also in getProducts() is kept for the subscription case, and the
                        // last such purchase wins.
                        purchases.purchasesList.forEach {
                            if (it.sku == sku) {
                                isPurchased = true

                            }
                            if (it.sku != sku
                                && getProducts().map { item -> item.productId }.contains(it.sku)
                            ) {
                                oldPurchaseToken = it.sku
                            }
                        }
                        // Already owned skips the billing flow. Otherwise only a subscription
                        // passes the kept value, while in-app purchases pass an empty string.
                        if (isPurchased) {
                            return@flatMap Observable.just(PurchaseResult(true,
                                null,
                                7))
                        } else {
                            return@flatMap if (skuType == "subs") {
                                launchBillingFlow(bean, oldPurchaseToken, skuType, source)
                            } else {
                                launchBillingFlow(bean, "", skuType, source)
                            }
                        }
                    } else {
                        // A failed query does not block buying, and the flow launches as if
                        // nothing were owned.
                        return@flatMap launchBillingFlow(bean, "", skuType, source)
                    }
                }, false,
                    Int.MAX_VALUE)
                ?.subscribe({
                    // Each result is forwarded and hides the spinner. An error reports code 5, and
                    // completion hides the spinner again, so dismiss may run twice.
                    Log.d("purchaseItem", "onNext: $it")
                    onPurchaseResult(it)
                    progress.dismiss()
                }, {
                    progress.dismiss()
                    onPurchaseResult(PurchaseResult(false, null, 5))
                    Log.d("purchaseItem", "onError: $it")
                }, {
                    progress.dismiss()
                    Log.d("purchaseItem", "onComplete:")
                }, {
                    // no-op
                })
        }
    }

    @SuppressLint("CheckResult")
    fun restorePurchases() {
        val progress = KProgressHUD(this)
            .setStyle(KProgressHUD.Style.SPIN_INDETERMINATE)
            .setCancellable(false)
            .setAnimationSpeed(2)
            .setDimAmount(0.5f)
        progress.show()
        billingManager?.apply {
            // The returned subscription is not kept, which is why CheckResult is suppressed.
            queryPurchases().subscribe({ purchasesResult ->
                // 检查是否有订阅
                var hasPurchased = false
                // A failed query leaves hasPurchased false and is shown as a failed restore.
                if (purchasesResult.result) {
                    val purchases = purchasesResult.data.purchasesList
                    hasPurchased = hasActivePurchase(this@BillingActivity, purchases)
                    if (hasPurchased) {
                        // Exceptions are swallowed, and a throw from the toast also skips
                        // onPurchaseResult. Code 7 (owned), as in purchaseItem: a restore is not a
                        // new purchase, so IapTracker does not report it.
                        try {
                            if (!isFinishing) {
                                Toast.makeText(
                                    this@BillingActivity,
                                    R.string.toast_restore_success,
                                    Toast.LENGTH_LONG
                                ).show()
                            }
                            onPurchaseResult(PurchaseResult(true, null, 7))
                        } catch (e: Exception) {
                        }
                    }
                }
                if (!hasPurchased) {
                    try {
                        if (!isFinishing) Toast.makeText(this@BillingActivity,
                            R.string.toast_restore_failed,
                            Toast.LENGTH_LONG).show()
                    } catch (e: Exception) {
                    }
                }
                progress.dismiss()

            }, {
                // On a stream error only the spinner is hidden, with no toast or result.
                progress.dismiss()
            })
        }
    }


    companion object {
        /**
         * Example: with A a subscription and B one-time and not forever, owned skus [B] give
         * false, and [A] or [A, B] give true. return@forEach only moves to the next product, and
         * the flag is never reset.
         */
        fun hasActivePurchase(activity: BillingActivity, purchases: List<Purchase>): Boolean {
            var hasActivePurchase = false
            val oldSkuIds = mutableListOf<String?>().apply {
                purchases.forEach {
                    add(it.sku)
                }
            }
            activity.getProducts().forEach {
                if (oldSkuIds.contains(it.productId)) {
                    if (it.type == ProductType.SUB.value || it.isForeverSub == true) {
                        hasActivePurchase = true
                        return@forEach
                    }
                }
            }
            return hasActivePurchase
        }
    }
}
