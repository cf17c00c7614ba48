/*
 * Strategy contract whose analysis of a sales context yields a NextBestAction.
 */
package app.telnetia.sales.strategy

import app.telnetia.sales.model.NextBestAction

public interface NextBestActionStrategy : InsightStrategy<NextBestAction>
