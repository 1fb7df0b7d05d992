package app.portal.tasks.models

/**
 * One row of a timetable table, named after its header cells.
 */
data class ScheduledCourse(
    val number: String, val time: String,
    val subjectName: String, val facultyName: String,
    val roomNo: String, val remark: String,
)
