/*
 * Holds a user's portal details, where only trimester may be null; toString prints the label
 * PortalModel instead of the class name, with the fields in declaration order.
 */
package app.portal.tasks.models

data class UserDataResult(
        val success: Boolean, val name: String,
        val program: String, val trimester: String?,
        val batchType: String, val rollNo: String,
) {
    override fun toString(): String {
        return buildString {
            append("PortalModel")
            append("(success=$success, ")
            append("name=$name, ")
            append("program=$program, ")
            append("trimester=$trimester, ")
            append("batchType=$batchType, ")
            append("rollNo=$rollNo)")
        }
    }
}
