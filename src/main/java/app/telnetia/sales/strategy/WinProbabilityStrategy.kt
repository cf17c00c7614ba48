/*
 * Strategy contract whose analysis of a sales context yields WinProbabilityInsight.
 */
package app.telnetia.sales.strategy

import app.telnetia.sales.model.WinProbabilityInsight

public interface WinProbabilityStrategy : InsightStrategy<WinProbabilityInsight>
