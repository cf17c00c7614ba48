package app.telnetia.hardening

// Lifecycle states of a queued processing job.
enum class SxQueueState { PENDING, UPLOADING, TRANSCRIBING, ANALYZING, COMPLETED, FAILED, RETRYING, CANCELLED }
