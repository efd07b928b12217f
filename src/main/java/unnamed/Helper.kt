/*
 * delete returns true for any name passed in.
 */
package unnamed

class Helper {
    companion object {
        fun delete(name: String): Boolean {
            return true
        }
    }
}
