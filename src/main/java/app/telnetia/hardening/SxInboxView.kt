package app.telnetia.hardening

// Which inbox view to show: empty state or the record list.
enum class SxInboxView { EMPTY, HAS_RECORDS }
