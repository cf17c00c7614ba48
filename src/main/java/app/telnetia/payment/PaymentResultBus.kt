package app.telnetia.payment

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * In-process pub/sub for payment deep-link results. Replay keeps the latest
 * result so a listener registered after it was published still receives it.
 */
object PaymentResultBus {
    private val _flow = MutableSharedFlow<PaymentResult>(replay = 1, extraBufferCapacity = 4)
    val flow: SharedFlow<PaymentResult> = _flow.asSharedFlow()

    fun publish(r: PaymentResult) {
        _flow.tryEmit(r)
    }
}
