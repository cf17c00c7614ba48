package app.telnetia.hardening

// Primary inbox action: scan a folder, or open the record list.
enum class SxPrimaryAction { SCAN, OPEN }
