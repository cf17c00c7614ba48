/*
 * Strategy contract whose analysis of a sales context yields a FollowupDraft.
 */
package app.telnetia.sales.strategy

import app.telnetia.sales.model.FollowupDraft

public interface FollowupDraftStrategy : InsightStrategy<FollowupDraft>
