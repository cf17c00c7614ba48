/*
 * Checks the offline coach end to end: two transcripts go through AdaptiveCoachUseCase.execute,
 * and the test compares the call type, deal stage, intent, objections, closing probability and
 * source returned for each. It then reads one result back through a separate
 * AdaptiveCoachRepository.
 */
package app.telnetia.adaptive

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The offline coach, run through the use case, reads each transcript and stores what it found. */
@RunWith(RobolectricTestRunner::class)
class AdaptiveCoachUseCaseTest {
    @Test
    fun coachResultFollowsTheTranscript() {
        val ctx = RuntimeEnvironment.getApplication()
        val useCase = AdaptiveCoachUseCase(ctx)

        // Both calls pass an empty third argument, so only the id and the transcript text differ
        // between them.
        val hesitant = useCase.execute("a1", "The proposal is too expensive and we are comparing another option. I will think about it.", "")
        val ready = useCase.execute("a2", "Please confirm the next step and share the UPI payment details, we will proceed today.", "")

        assertEquals(CallType.SALES, hesitant.callType)
        assertEquals(DealStage.OBJECTION, hesitant.dealStage)
        assertEquals(CustomerIntent.PRICE_SENSITIVE, hesitant.customerIntent)
        // The list is compared in order, so PRICE has to come before COMPETITOR; finding both is
        // not enough.
        assertEquals(listOf(ObjectionCategory.PRICE, ObjectionCategory.COMPETITOR), hesitant.objections.map { it.category })

        assertEquals(DealStage.PAYMENT_PENDING, ready.dealStage)
        assertEquals(CustomerIntent.READY_TO_BUY, ready.customerIntent)
        assertTrue(ready.objections.isEmpty())
        // Only the order of the two probabilities is fixed here, not their values.
        assertTrue(ready.closingProbability > hesitant.closingProbability)
        assertEquals(AdaptiveCoachSource.HYBRID, ready.source)

        // A new repository on the same context finds "a1", so execute stored the result and did
        // not only return it.
        assertEquals(DealStage.OBJECTION, AdaptiveCoachRepository(ctx).getResult("a1")?.dealStage)
    }

    /** Keywords that sit inside other words or phrases: an unpaid invoice, a technical issue. */
    @Test
    fun unpaidInvoicesAndTechnicalIssuesAreReadAsSaid() {
        val useCase = AdaptiveCoachUseCase(RuntimeEnvironment.getApplication())

        val unpaid = useCase.execute("a3", "The invoice is still unpaid, I will make the payment next week.", "")
        val support = useCase.execute("a4", "My app shows a technical issue after the update, please raise a support ticket.", "")

        // "unpaid" has to leave the deal pending rather than count as paid.
        assertEquals(DealStage.PAYMENT_PENDING, unpaid.dealStage)
        // A probability under 100 also shows the payment is not treated as done.
        assertTrue(unpaid.closingProbability < 100)
        // "technical issue" and "support ticket" have to make this a support call, not a sales
        // call.
        assertEquals(CallType.CUSTOMER_SUPPORT, support.callType)
    }
}
