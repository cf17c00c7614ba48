/*
 * Strategy contract whose analysis of a sales context yields a DealRiskInsight.
 */
package app.telnetia.sales.strategy

import app.telnetia.sales.model.DealRiskInsight

public interface DealRiskStrategy : InsightStrategy<DealRiskInsight>
