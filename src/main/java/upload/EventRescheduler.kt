/*
 * Pairs the event store with the work queue that events are scheduled on.
 */
package upload

import control.WorkQueue
import store.EventStoreImpl

class EventRescheduler(val store: EventStoreImpl, val queue: WorkQueue)
