/*
 * Checks that, with no backend, the repository analyzes two transcripts locally and its insights
 * follow their words. One transcript pushes back on price, a competitor and approval; the other
 * commits to next steps. The pushback call must yield those three objections in that order, a
 * medium risk scored 60 and an ROI next action. It must also yield a follow-up that greets the
 * customer and memory that holds the company. The committed call must yield no objections, a recap
 * action and a higher win probability citing the proposal request.
 */
package app.telnetia.sales

import app.telnetia.sales.model.RiskLevel
import app.telnetia.sales.model.SalesInsightContext
import app.telnetia.sales.repo.SalesIntelligenceRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** With no backend result the repository runs the local strategies over the transcript it is given. */
@RunWith(RobolectricTestRunner::class)
class SalesIntelligenceRepositoryTest {
    @Test
    fun insightsFollowTheTranscript() {
        val repo = SalesIntelligenceRepository(RuntimeEnvironment.getApplication())

        // The call id given here must appear on the suggested actions, as the "c1" check on the
        // first action shows.
        val pushback = repo.analyze("c1", SalesInsightContext(
            transcript = "Honestly this is too expensive, we are comparing with another vendor and need approval from procurement.",
            customerName = "Ana Ruiz", customerCompany = "Acme"))
        val committed = repo.analyze("c2", SalesInsightContext(
            transcript = "Sounds great, please send the proposal and let's book a call for the next meeting."))

        assertEquals("local", pushback.source)
        assertEquals(listOf("pricing", "competitor", "approval"), pushback.objections.map { it.category })
        assertEquals(RiskLevel.MEDIUM, pushback.dealRisk?.level)
        assertEquals(60, pushback.dealRisk?.score)
        assertEquals("Send ROI comparison", pushback.nextBestAction?.action)
        // Only the first name from customerName is expected in the greeting, "Hi Ana,".
        assertTrue(pushback.followup!!.short.startsWith("Hi Ana,"))
        assertEquals("Acme", pushback.memory?.company)
        assertEquals("c1", pushback.actions.first().callId)

        assertTrue(committed.objections.isEmpty())
        assertEquals("Send recap + clear next step", committed.nextBestAction?.action)
        // The win probability is compared between the two calls rather than checked for fixed
        // numbers.
        assertTrue(committed.winProbability!!.percent > pushback.winProbability!!.percent)
        assertTrue("Asked for proposal / contract" in committed.winProbability!!.positiveSignals)
    }
}
