/*
 * Wraps a RevenueCat purchase failure as a throwable that carries one of four error kinds, so
 * callers can branch on errorType instead of library codes; fromPurchasesError maps a
 * PurchasesError onto those kinds.
 */
package uk.co.lanbetro.core.model

import com.revenuecat.purchases.PurchasesError
import com.revenuecat.purchases.PurchasesErrorCode

class PremiumContentError(val errorType: ErrorType) : Throwable() {

    enum class ErrorType {
        PURCHASE_METHOD_UNAVAILABLE,
        ALREADY_PURCHASED,
        NETWORK_ERROR,
        CANCELLED
    }

    companion object {
        fun fromPurchasesError(error: PurchasesError): PremiumContentError {
            // Cancellation and already-purchased map one to one, three network or backend codes
            // collapse to NETWORK_ERROR, and every other code falls back to
            // PURCHASE_METHOD_UNAVAILABLE.
            return when (error.code) {
                PurchasesErrorCode.PurchaseCancelledError
                -> PremiumContentError(ErrorType.CANCELLED)
                PurchasesErrorCode.ProductAlreadyPurchasedError
                -> PremiumContentError(ErrorType.ALREADY_PURCHASED)
                PurchasesErrorCode.NetworkError, PurchasesErrorCode.UnexpectedBackendResponseError,
                                                                    PurchasesErrorCode.UnknownBackendError
                -> PremiumContentError(ErrorType.NETWORK_ERROR)
                else -> PremiumContentError(ErrorType.PURCHASE_METHOD_UNAVAILABLE)
            }
        }
    }
}
