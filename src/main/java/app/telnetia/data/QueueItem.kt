package app.telnetia.data

/**
 * The upload queue's row, under the name [TelnetiaDatabase] lists it by. The queue has one table,
 * `queued_files`, and [UploadWorker][app.telnetia.watcher.UploadWorker] reads it as [QueuedFile]
 * through [QueueDao]; a second entity under this name would be a second, unused queue.
 */
typealias QueueItem = QueuedFile
