// Stand-in for the core library's task event: handed to a task's listeners.
package rs.core.task

class TaskEvent(val task: Any)
