/*
 * Strategy contract whose analysis of a sales context yields CustomerMemory.
 */
package app.telnetia.sales.strategy

import app.telnetia.sales.model.CustomerMemory

public interface CustomerMemoryStrategy : InsightStrategy<CustomerMemory>
