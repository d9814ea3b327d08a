// Stand-in for the core library's log.
package rs.core

fun log(message: String) {
    println(message)
}
