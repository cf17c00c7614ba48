/*
 * Strategy contract whose analysis of a sales context yields SalesCoachingInsight.
 */
package app.telnetia.sales.strategy

import app.telnetia.sales.model.SalesCoachingInsight

public interface SalesCoachStrategy : InsightStrategy<SalesCoachingInsight>
