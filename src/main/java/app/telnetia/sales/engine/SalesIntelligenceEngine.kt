package app.telnetia.sales.engine

import android.content.Context
import app.telnetia.sales.model.CustomerMemory
import app.telnetia.sales.model.SalesActionItem
import app.telnetia.sales.model.SalesInsightContext
import app.telnetia.sales.model.SalesInsightResult
import app.telnetia.sales.strategy.DealRiskStrategy
import app.telnetia.sales.strategy.FollowupDraftStrategy
import app.telnetia.sales.strategy.NextBestActionStrategy
import app.telnetia.sales.strategy.ObjectionTrackerStrategy
import app.telnetia.sales.strategy.SalesCoachStrategy
import app.telnetia.sales.strategy.WinProbabilityStrategy
import app.telnetia.sales.strategy.local.LocalDealRiskStrategy
import app.telnetia.sales.strategy.local.LocalFollowupDraftStrategy
import app.telnetia.sales.strategy.local.LocalNextBestActionStrategy
import app.telnetia.sales.strategy.local.LocalObjectionStrategy
import app.telnetia.sales.strategy.local.LocalSalesCoachStrategy
import app.telnetia.sales.strategy.local.LocalWinProbabilityStrategy
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * On-device sales intelligence: runs the local strategies over one call's transcript and joins
 * their answers into a [SalesInsightResult] (source "local").
 *
 * The strategies for next action, follow-up, coaching and win probability read objections and the
 * risk hint from the context rather than the transcript, so the engine first detects this call's
 * objections and risk and hands them on; otherwise those answers would ignore what was said.
 * [context] is kept for the repository's construction; the rules themselves need no Android state.
 */
class SalesIntelligenceEngine(context: Context) {

    private val objectionStrategy: ObjectionTrackerStrategy = LocalObjectionStrategy()
    private val dealRiskStrategy: DealRiskStrategy = LocalDealRiskStrategy()
    private val winProbabilityStrategy: WinProbabilityStrategy = LocalWinProbabilityStrategy()
    private val nextBestActionStrategy: NextBestActionStrategy = LocalNextBestActionStrategy()
    private val followupDraftStrategy: FollowupDraftStrategy = LocalFollowupDraftStrategy()
    private val salesCoachStrategy: SalesCoachStrategy = LocalSalesCoachStrategy()

    fun analyze(ctx: SalesInsightContext): SalesInsightResult {
        val objections = objectionStrategy.analyze(ctx)
        val dealRisk = dealRiskStrategy.analyze(ctx)

        // Earlier calls' objections come first; a category found again in this call is kept once,
        // at the higher severity. A risk with no factor (blank or neutral call) says nothing, so
        // the caller's hint stays and the win probability keeps its neutral base.
        val merged = (ctx.previousObjections + objections)
            .groupBy { it.category }
            .map { (_, same) -> same.maxByOrNull { it.severity }!! }
        val enriched = ctx.copy(
            previousObjections = merged,
            dealRiskHint = dealRisk.takeIf { it.factors.isNotEmpty() } ?: ctx.dealRiskHint,
        )

        val nextBestAction = nextBestActionStrategy.analyze(enriched)
        val actions = buildList {
            add(SalesActionItem(title = nextBestAction.action, due = nextBestAction.dueBy, callId = ctx.callId.ifBlank { null }))
            objections.forEach { add(SalesActionItem(title = "Handle ${it.category}: ${it.recommendedResponse}", callId = ctx.callId.ifBlank { null })) }
        }

        return SalesInsightResult(
            generatedAt = isoNow(),
            dealRisk = dealRisk,
            nextBestAction = nextBestAction,
            followup = followupDraftStrategy.analyze(enriched),
            objections = objections,
            memory = memoryOf(ctx),
            winProbability = winProbabilityStrategy.analyze(enriched),
            coaching = salesCoachStrategy.analyze(enriched),
            actions = actions,
            source = "local",
        )
    }

    /**
     * The names given for this call win; blank ones fall back to what was remembered before.
     */
    private fun memoryOf(ctx: SalesInsightContext): CustomerMemory = CustomerMemory(
        name = ctx.customerName.ifBlank { ctx.previousMemory?.name.orEmpty() },
        company = ctx.customerCompany.ifBlank { ctx.previousMemory?.company.orEmpty() },
    )

    /**
     * UTC, ISO 8601; SimpleDateFormat because java.time needs API 26 and the app runs from 24.
     */
    private fun isoNow(): String =
        SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US)
            .apply { timeZone = TimeZone.getTimeZone("UTC") }
            .format(Date())
}
