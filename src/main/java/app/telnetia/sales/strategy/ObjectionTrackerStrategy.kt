/*
 * Strategy contract whose analysis of a sales context yields ObjectionInsight items.
 */
package app.telnetia.sales.strategy

import app.telnetia.sales.model.ObjectionInsight

public interface ObjectionTrackerStrategy : InsightStrategy<List<ObjectionInsight>>
