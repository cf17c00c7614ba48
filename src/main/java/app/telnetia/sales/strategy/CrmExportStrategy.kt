/*
 * Strategy contract whose analysis of a sales context yields a String.
 */
package app.telnetia.sales.strategy

public interface CrmExportStrategy : InsightStrategy<String>
