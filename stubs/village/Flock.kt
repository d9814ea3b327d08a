// Stand-in for the village's chickens: members with state ids, and the food they were given.
package village

class Flock(size: Int = 5) {
    class Member(var state: Int? = 0) {
        fun getStateId(): Int? = state
    }

    val members = MutableList(size) { Member() }

    /** All food fed so far. */
    var food = 0

    fun forEachMember(action: (Member) -> Unit) {
        members.forEach(action)
    }

    fun feed(amount: Int) {
        food += amount
    }
}
